/*
 * Stores the received integer unchanged into the activity's prefs.dockGapDp.
 */
package com.cytavia.launcher

class DockGapSetter(private val activity: SettingsActivity) : (Int) -> Unit {
    override fun invoke(value: Int) {
        activity.run { prefs.dockGapDp = value }
    }
}
