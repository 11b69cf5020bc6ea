/*
 * Saves the selected string as the floatShortAction preference, as given.
 */
package com.cytavia.launcher

class FloatShortActionListener(
    private val settings: SettingsActivity,
) : (String) -> Unit {
    override fun invoke(it: String) { settings.prefs.floatShortAction = it }
}
