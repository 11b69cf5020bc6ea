/*
 * Writes the toggled 24-hour clock flag straight into the settings preferences.
 */
package com.cytavia.launcher

class Clock24hListener(
    private val settings: SettingsActivity,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) { settings.prefs.clock24h = it }
}
