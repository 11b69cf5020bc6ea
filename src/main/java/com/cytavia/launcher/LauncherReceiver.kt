package com.cytavia.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Listens for boot, time and package events and re-broadcasts a refresh signal so
 * the launcher UI rebuilds. After boot or an app update it also restarts the
 * floating overlay when enabled.
 */
class LauncherReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        val refresh = action == Intent.ACTION_BOOT_COMPLETED ||
            action == Intent.ACTION_MY_PACKAGE_REPLACED ||
            action == Intent.ACTION_TIME_CHANGED ||
            action == Intent.ACTION_TIMEZONE_CHANGED ||
            action == Intent.ACTION_PACKAGE_ADDED ||
            action == Intent.ACTION_PACKAGE_REMOVED ||
            action == Intent.ACTION_PACKAGE_REPLACED
        if (refresh) {
            // setPackage keeps the refresh broadcast inside this app.
            context.sendBroadcast(Intent("com.cytavia.launcher.ACTION_REFRESH").setPackage(context.packageName))
        }
        // Only boot and this app's own update restart the overlay; other events just refresh.
        if (action == Intent.ACTION_BOOT_COMPLETED || action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            val prefs = Prefs.get(context)
            if (prefs.floatingPlayer || prefs.floatingButton) {
                FloatingOverlayService.start(context)
            }
        }
    }
}
