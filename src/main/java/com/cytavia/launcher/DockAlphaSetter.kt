/*
 * Slider callback writing into prefs.dockAlpha, so a received 30 is stored as 70.
 */
package com.cytavia.launcher

class DockAlphaSetter(private val activity: SettingsActivity) : (Int) -> Unit {
    override fun invoke(value: Int) {
        // The slider value is inverted before it is stored as the dock alpha.
        activity.run { prefs.dockAlpha = 100 - value }
    }
}
