/*
 * Stores the received boolean toggle value into the activity's prefs.dockShowName.
 */
package com.cytavia.launcher

class DockShowNameSetter(private val activity: SettingsActivity) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        activity.run { prefs.dockShowName = value }
    }
}
