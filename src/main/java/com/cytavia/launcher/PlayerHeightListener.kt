/*
 * Saves the player height in dp with a floor of 40, so 25 becomes 40.
 */
package com.cytavia.launcher

class PlayerHeightListener(
    private val settings: SettingsActivity,
) : (Int) -> Unit {
    override fun invoke(it: Int) { settings.prefs.playerHeightDp = it.coerceAtLeast(40) }
}
