/*
 * Stores the selected clock position string into the settings preferences as given.
 */
package com.cytavia.launcher

class ClockPosListener(
    private val settings: SettingsActivity,
) : (String) -> Unit {
    override fun invoke(it: String) { settings.prefs.clockPos = it }
}
