package com.cytavia.launcher

/**
 * Only triggers the overlay notification; nothing is read or stored here.
 */
class NotifyOverlayAction15(
    private val settings: SettingsActivity,
) : () -> Unit {
    override fun invoke() = settings.notifyOverlay()
}
