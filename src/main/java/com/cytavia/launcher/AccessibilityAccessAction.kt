/*
 * Opens the permissions page with the accessibility intent from Perms, through the settings
 * activity.
 */
package com.cytavia.launcher

class AccessibilityAccessAction(
    private val settings: SettingsActivity,
) : () -> Unit {
    override fun invoke() = settings.openPermsPage(Perms.accessibilityIntent())
}
