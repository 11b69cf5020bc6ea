/*
 * Stores the received dim value into prefs.wallpaperDim without calling notifyRefresh.
 */
package com.cytavia.launcher

class WallpaperDimSetter(private val activity: SettingsActivity) : (Int) -> Unit {
    override fun invoke(value: Int) {
        activity.run { prefs.wallpaperDim = value }
    }
}
