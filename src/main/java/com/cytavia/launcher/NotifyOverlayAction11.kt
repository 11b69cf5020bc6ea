package com.cytavia.launcher

/**
 * Carries no value; the overlay is asked to refresh its state.
 */
class NotifyOverlayAction11(
    private val settings: SettingsActivity,
) : () -> Unit {
    override fun invoke() = settings.notifyOverlay()
}
