package com.cytavia.launcher

import android.content.Context
import android.media.AudioManager
import android.os.SystemClock
import android.view.KeyEvent

/** Sends media keys (play/pause, next, previous) to whichever player holds the media session. */
class MediaKeyDispatcher(context: Context) {

    private val audio = context.getSystemService(AudioManager::class.java)

    /** A full press: key down, then key up. */
    fun press(keyCode: Int) {
        val now = SystemClock.uptimeMillis()
        audio.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0))
        audio.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0))
    }
}
