/*
 * Stores the received interval unchanged into prefs.slideshowInterval, with no refresh call.
 */
package com.cytavia.launcher

class SlideshowIntervalSetter(private val activity: SettingsActivity) : (Int) -> Unit {
    override fun invoke(value: Int) {
        activity.run { prefs.slideshowInterval = value }
    }
}
