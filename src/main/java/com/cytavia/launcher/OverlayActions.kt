/*
 * Names the string ids a floating button can be bound to and turns each id into a label from
 * string resources. ALL gives the display order.
 */
package com.cytavia.launcher

import android.content.Context

/** The actions a floating overlay button can be bound to. */
object OverlayActions {
    const val BACK = "back"
    const val HOME = "home"
    const val RECENTS = "recents"
    const val APPS = "apps"
    const val SETTINGS = "settings"
    const val PLAY_PAUSE = "play_pause"
    const val NONE = "none"

    /** All bindable actions, in display order. */
    val ALL = listOf(BACK, HOME, RECENTS, APPS, SETTINGS, PLAY_PAUSE, NONE)

    /**
     * Any id outside the listed constants, not only NONE, falls back to the none label.
     */
    fun label(context: Context, id: String): String = when (id) {
        BACK -> context.getString(R.string.float_action_back)
        HOME -> context.getString(R.string.float_action_home)
        RECENTS -> context.getString(R.string.float_action_recents)
        APPS -> context.getString(R.string.float_action_apps)
        SETTINGS -> context.getString(R.string.float_action_settings)
        PLAY_PAUSE -> context.getString(R.string.float_action_play)
        else -> context.getString(R.string.float_action_none)
    }
}
