/*
 * Stores the received style string into the activity's prefs.dockStyle.
 */
package com.cytavia.launcher

class DockStyleSetter(private val activity: SettingsActivity) : (String) -> Unit {
    override fun invoke(value: String) {
        activity.run { prefs.dockStyle = value }
    }
}
