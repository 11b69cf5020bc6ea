/*
 * Saves the chosen wallpaper name into prefs, then calls notifyRefresh.
 */
package com.cytavia.launcher

class WallpaperSetter(private val activity: SettingsActivity) : (String) -> Unit {
    override fun invoke(value: String) {
        activity.run { prefs.wallpaper = value; notifyRefresh() }
    }
}
