package com.cytavia.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.robolectric.Shadows.shadowOf

/**
 * The phone's part around the launcher under Robolectric: apps installed with a launcher
 * activity, registered with Robolectric's package manager the way the phone reports them.
 */
object Phone {
    /** A map, a music, a phone and a video app, as a new phone might have. */
    val APPS = listOf(
        "com.example.maps" to "Maps",
        "com.example.music" to "Music",
        "com.example.dialer" to "Phone",
        "com.example.video" to "Video",
    )

    fun installApps(context: Context) = APPS.forEach { (pkg, label) -> install(context, pkg, label) }

    /** Installs [pkg] with one activity answering MAIN plus [category]. */
    fun install(context: Context, pkg: String, label: String, category: String = Intent.CATEGORY_LAUNCHER): ComponentName {
        val component = ComponentName(pkg, "$pkg.MainActivity")
        val app = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; enabled = true }
        val activity = ActivityInfo().apply {
            packageName = pkg; name = component.className; nonLocalizedLabel = label
            applicationInfo = app; exported = true; enabled = true
        }
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
        pm.addOrUpdateActivity(activity)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(category)
            if (category == Intent.CATEGORY_HOME) addCategory(Intent.CATEGORY_DEFAULT)
        })
        return component
    }
}
