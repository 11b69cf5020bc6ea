/*
 * Forwards each call to notifyRefresh on the settings activity and does nothing else.
 */
package com.cytavia.launcher

class NotifyRefreshAction(
    private val settings: SettingsActivity,
) : () -> Unit {
    override fun invoke() = settings.notifyRefresh()
}
