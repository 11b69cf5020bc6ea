/*
 * Clears every entry in the cytavia_prefs store, stops the floating overlay service, triggers a
 * refresh, shows a toast and closes the settings screen, in that order.
 */
package com.cytavia.launcher

import android.content.Context

class ResetSettingsAction(
    private val settings: SettingsActivity,
) : () -> Unit {
    override fun invoke() {
        settings
            .getSharedPreferences("cytavia_prefs", Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
        FloatingOverlayService.stop(settings)
        settings.notifyRefresh()
        settings.toast(settings.getString(R.string.settings_saved))
        settings.finish()
    }
}
