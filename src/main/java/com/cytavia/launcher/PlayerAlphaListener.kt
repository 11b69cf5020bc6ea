/*
 * Saves playerAlpha clamped to 10..100, so 0 becomes 10 and 120 becomes 100.
 */
package com.cytavia.launcher

class PlayerAlphaListener(
    private val settings: SettingsActivity,
) : (Int) -> Unit {
    override fun invoke(it: Int) { settings.prefs.playerAlpha = it.coerceIn(10, 100) }
}
