/*
 * Stores the received integer unchanged into the activity's prefs.dockCornerDp.
 */
package com.cytavia.launcher

class DockCornerSetter(private val activity: SettingsActivity) : (Int) -> Unit {
    override fun invoke(value: Int) {
        activity.run { prefs.dockCornerDp = value }
    }
}
