/*
 * Stores the received integer unchanged into the activity's prefs.dockBlur.
 */
package com.cytavia.launcher

class DockBlurSetter(private val activity: SettingsActivity) : (Int) -> Unit {
    override fun invoke(value: Int) {
        activity.run { prefs.dockBlur = value }
    }
}
