/*
 * Saves the selected string as the floatLongAction preference, as given.
 */
package com.cytavia.launcher

class FloatLongActionListener(
    private val settings: SettingsActivity,
) : (String) -> Unit {
    override fun invoke(it: String) { settings.prefs.floatLongAction = it }
}
