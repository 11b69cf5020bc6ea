package com.cytavia.launcher

/**
 * Argument-free callback that only forwards to the overlay notification.
 */
class NotifyOverlayAction9(
    private val settings: SettingsActivity,
) : () -> Unit {
    override fun invoke() = settings.notifyOverlay()
}
