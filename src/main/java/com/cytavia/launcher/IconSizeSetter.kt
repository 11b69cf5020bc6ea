/*
 * Stores the received integer unchanged into the activity's prefs.iconSizeDp.
 */
package com.cytavia.launcher

class IconSizeSetter(private val activity: SettingsActivity) : (Int) -> Unit {
    override fun invoke(value: Int) {
        activity.run { prefs.iconSizeDp = value }
    }
}
