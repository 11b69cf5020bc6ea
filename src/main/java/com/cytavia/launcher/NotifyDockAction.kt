/*
 * Zero-argument callback that only calls the activity's notifyDock when invoked.
 */
package com.cytavia.launcher

class NotifyDockAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.run { notifyDock() }
    }
}
