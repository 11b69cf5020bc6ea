package com.cytavia.launcher

/**
 * No parameters; forwards straight to the settings screen's overlay notification.
 */
class NotifyOverlayAction13(
    private val settings: SettingsActivity,
) : () -> Unit {
    override fun invoke() = settings.notifyOverlay()
}
