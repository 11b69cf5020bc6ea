/*
 * Stores the received side string into the activity's prefs.dockSide.
 */
package com.cytavia.launcher

class DockSideSetter(private val activity: SettingsActivity) : (String) -> Unit {
    override fun invoke(value: String) {
        activity.run { prefs.dockSide = value }
    }
}
