/*
 * Saves the floating size in dp with a floor of 36, so 20 becomes 36.
 */
package com.cytavia.launcher

class FloatSizeListener(
    private val settings: SettingsActivity,
) : (Int) -> Unit {
    override fun invoke(it: Int) { settings.prefs.floatSizeDp = it.coerceAtLeast(36) }
}
