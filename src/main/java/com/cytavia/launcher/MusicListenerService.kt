package com.cytavia.launcher

import android.content.Intent
import android.service.notification.NotificationListenerService

/**
 * A [NotificationListenerService] that only announces when it (re)connects.
 */
class MusicListenerService : NotificationListenerService() {
    /**
     * The broadcast is limited to this package, and a failure to send is ignored.
     */
    override fun onListenerConnected() {
        super.onListenerConnected()
        // The listener just (re)bound — ask the app to refresh its media state.
        try { sendBroadcast(Intent("com.cytavia.launcher.ACTION_MEDIA_REFRESH").setPackage(packageName)) } catch (_: Exception) {}
    }
}
