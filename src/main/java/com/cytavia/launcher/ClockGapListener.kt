/*
 * Stores the chosen clock gap in dp into the settings preferences, unchanged.
 */
package com.cytavia.launcher

class ClockGapListener(
    private val settings: SettingsActivity,
) : (Int) -> Unit {
    override fun invoke(it: Int) { settings.prefs.clockGapDp = it }
}
