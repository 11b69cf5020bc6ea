/*
 * Writes the toggled clock date flag straight into the settings preferences.
 */
package com.cytavia.launcher

class ClockDateListener(
    private val settings: SettingsActivity,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) { settings.prefs.clockDate = it }
}
