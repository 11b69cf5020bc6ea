/*
 * Stores the chosen clock size in sp into the settings preferences, unchanged.
 */
package com.cytavia.launcher

class ClockSizeListener(
    private val settings: SettingsActivity,
) : (Int) -> Unit {
    override fun invoke(it: Int) { settings.prefs.clockSizeSp = it }
}
