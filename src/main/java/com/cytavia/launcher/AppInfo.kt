package com.cytavia.launcher

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

/**
 * Equality includes the icon drawable, so compare entries by key rather than by equals.
 */
data class AppInfo(
    val label: String,
    val packageName: String,
    val activityName: String,
    val icon: Drawable,
) {
    /** Stable identity of this entry: package and activity name. */
    val key: String get() = "$packageName/$activityName"

    /** Intent that starts this app's main activity. */
    fun launchIntent(): Intent =
        Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName(packageName, activityName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
}
