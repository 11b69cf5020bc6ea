/*
 * Saves floatAlpha clamped to 10..100, so 5 becomes 10 and 150 becomes 100.
 */
package com.cytavia.launcher

class FloatAlphaListener(
    private val settings: SettingsActivity,
) : (Int) -> Unit {
    override fun invoke(it: Int) { settings.prefs.floatAlpha = it.coerceIn(10, 100) }
}
