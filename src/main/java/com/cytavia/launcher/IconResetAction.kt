package com.cytavia.launcher

/** Clears the stored floating-button icon and refreshes the overlay. */
class IconResetAction(
    private val settings: SettingsActivity,
) : () -> Unit {
    override fun invoke() {
        // Icon is cleared before the overlay is told to redraw without it.
        IconStore.clear(settings, "floating-button")
        settings.notifyOverlay()
        settings.toast(settings.getString(R.string.icon_reset))
    }
}
