package com.cytavia.launcher

/** Opens the system overlay-permission page. */
class OpenOverlaySettingsAction(
    private val settings: SettingsActivity,
) : () -> Unit {
    /**
     * No state is changed here; only the system page is opened.
     */
    override fun invoke() = settings.openOverlaySettings()
}
