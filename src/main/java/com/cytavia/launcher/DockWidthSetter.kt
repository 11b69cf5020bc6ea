/*
 * Stores the received integer unchanged into the activity's prefs.dockWidthDp.
 */
package com.cytavia.launcher

class DockWidthSetter(private val activity: SettingsActivity) : (Int) -> Unit {
    override fun invoke(value: Int) {
        activity.run { prefs.dockWidthDp = value }
    }
}
