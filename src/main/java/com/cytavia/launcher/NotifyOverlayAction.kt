/*
 * Forwards each call to notifyOverlay on the settings activity and does nothing else.
 */
package com.cytavia.launcher

class NotifyOverlayAction(
    private val settings: SettingsActivity,
) : () -> Unit {
    override fun invoke() = settings.notifyOverlay()
}
