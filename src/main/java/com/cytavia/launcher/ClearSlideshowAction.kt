/*
 * Empties the saved slideshow list and falls back to the dusk wallpaper if slideshow was selected.
 * It then refreshes and shows the saved toast.
 */
package com.cytavia.launcher

class ClearSlideshowAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.run {
            prefs.saveSlideshowUris(emptyList())
            if (prefs.wallpaper == "slideshow") prefs.wallpaper = "dusk"
            notifyRefresh(); toast(getString(R.string.settings_saved))
        }
    }
}
