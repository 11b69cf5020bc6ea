/*
 * Saves the player width in dp with a floor of 160, so 100 becomes 160.
 */
package com.cytavia.launcher

class PlayerWidthListener(
    private val settings: SettingsActivity,
) : (Int) -> Unit {
    override fun invoke(it: Int) { settings.prefs.playerWidthDp = it.coerceAtLeast(160) }
}
