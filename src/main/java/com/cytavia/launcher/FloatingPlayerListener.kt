/*
 * Stores the floating player flag, then calls syncOverlayService after the write, so any
 * preference read during the sync sees the new value.
 */
package com.cytavia.launcher

class FloatingPlayerListener(
    private val settings: SettingsActivity,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        settings.prefs.floatingPlayer = it
        settings.syncOverlayService()
    }
}
