/*
 * Stores the keep-awake flag, then calls notifyWindowFlags after the write so the new value can
 * take effect.
 */
package com.cytavia.launcher

class KeepAwakeListener(
    private val settings: SettingsActivity,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        settings.prefs.keepAwake = it
        settings.notifyWindowFlags()
    }
}
