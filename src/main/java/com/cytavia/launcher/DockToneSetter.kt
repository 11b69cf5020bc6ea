/*
 * Stores the received tone string into the activity's prefs.dockTone.
 */
package com.cytavia.launcher

class DockToneSetter(private val activity: SettingsActivity) : (String) -> Unit {
    override fun invoke(value: String) {
        activity.run { prefs.dockTone = value }
    }
}
