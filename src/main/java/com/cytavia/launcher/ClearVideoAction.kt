/*
 * Clears the stored video URI and switches a selected video wallpaper back to dusk. It then
 * refreshes and shows the saved toast.
 */
package com.cytavia.launcher

class ClearVideoAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.run {
            prefs.videoUri = ""
            if (prefs.wallpaper == "video") prefs.wallpaper = "dusk"
            notifyRefresh(); toast(getString(R.string.settings_saved))
        }
    }
}
