/*
 * Opens the permissions page with the notification listener intent from Perms.
 */
package com.cytavia.launcher

class NotificationAccessAction(
    private val settings: SettingsActivity,
) : () -> Unit {
    override fun invoke() = settings.openPermsPage(Perms.notificationListenerIntent())
}
