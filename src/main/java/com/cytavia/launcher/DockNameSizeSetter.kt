/*
 * Stores the received integer unchanged into the activity's prefs.dockNameSizeSp.
 */
package com.cytavia.launcher

class DockNameSizeSetter(private val activity: SettingsActivity) : (Int) -> Unit {
    override fun invoke(value: Int) {
        activity.run { prefs.dockNameSizeSp = value }
    }
}
