/*
 * Writes the clock visibility toggle straight into the settings preferences.
 */
package com.cytavia.launcher

class ClockShowListener(
    private val settings: SettingsActivity,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) { settings.prefs.clockShow = it }
}
