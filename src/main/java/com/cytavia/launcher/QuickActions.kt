/*
 * Maps a fixed set of string ids for one-touch actions to display labels, icons and, for some,
 * launch intents. The label, icon and externalIntent functions each switch on the same constants
 * independently, so a new id must be added to every one of them and to ALL. Ids outside the set
 * fall back: the label is the id itself, the icon is a fallback drawable, and the intent is null.
 */
package com.cytavia.launcher

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat

/**
 * A small set of one-touch actions. Each action is identified by a stable id
 * and resolved to a label, an icon and, for external actions, an [Intent].
 */
object QuickActions {
    const val ALL_APPS = "all_apps"
    const val NAV = "nav"
    const val BLUETOOTH = "bluetooth"
    const val VOICE = "voice"
    const val WIFI = "wifi"
    const val MEDIA_PREV = "media_prev"
    const val MEDIA_TOGGLE = "media_toggle"
    const val MEDIA_NEXT = "media_next"
    const val SETTINGS = "settings"

    /**
     * All nine ids in a fixed order.
     */
    val ALL = listOf(
        ALL_APPS, NAV, BLUETOOTH, VOICE, WIFI, MEDIA_PREV, MEDIA_TOGGLE, MEDIA_NEXT, SETTINGS
    )

    /**
     * An unrecognised id is returned unchanged as its own label.
     */
    fun label(context: Context, id: String): String = when (id) {
        ALL_APPS -> context.getString(R.string.action_all_apps)
        NAV -> context.getString(R.string.action_nav)
        BLUETOOTH -> context.getString(R.string.action_bluetooth)
        VOICE -> context.getString(R.string.action_voice)
        WIFI -> context.getString(R.string.action_wifi)
        MEDIA_PREV -> context.getString(R.string.action_media_prev)
        MEDIA_TOGGLE -> context.getString(R.string.action_media_toggle)
        MEDIA_NEXT -> context.getString(R.string.action_media_next)
        SETTINGS -> context.getString(R.string.action_settings)
        else -> id
    }

    fun icon(context: Context, id: String): Drawable {
        val res = when (id) {
            ALL_APPS -> R.drawable.ic_apps
            NAV -> R.drawable.ic_nav
            BLUETOOTH -> R.drawable.ic_bluetooth
            VOICE -> R.drawable.ic_voice
            WIFI -> R.drawable.ic_wifi
            MEDIA_PREV -> R.drawable.ic_media_prev
            // The toggle always shows the play icon, because nothing here reads playback state.
            MEDIA_TOGGLE -> R.drawable.ic_media_play
            MEDIA_NEXT -> R.drawable.ic_media_next
            SETTINGS -> R.drawable.ic_settings
            else -> R.drawable.ic_app_fallback
        }
        // If the resource cannot be loaded, a plain gray ColorDrawable is returned, so callers
        // never receive null.
        return ContextCompat.getDrawable(context, res) ?: ColorDrawable(Color.parseColor("#8A93A6"))
    }

    /**
     * Returns an intent for actions that are launched externally, or null
     * for all other actions.
     */
    fun externalIntent(id: String): Intent? = when (id) {
        // The geo URI has an empty query, so the system picks which map app handles it.
        NAV -> Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="))
        WIFI -> Intent(Settings.ACTION_WIFI_SETTINGS)
        BLUETOOTH -> Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        // Media ids, ALL_APPS and SETTINGS fall through to null, so callers must handle those
        // actions in the app.
        VOICE -> Intent("android.intent.action.VOICE_COMMAND")
        else -> null
    }
}
