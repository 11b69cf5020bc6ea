package com.cytavia.launcher

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.provider.Settings

/**
 * Home-launcher (HOME) handling.
 *
 *  1. A way to bring another homescreen back — via [otherHomeApps] / [openOtherHome].
 *
 *  2. A way to make this launcher the default home — via
 *     [requestDefaultHome] / [isDefaultHome]. On Android 10+ this uses the HOME
 *     role; otherwise it falls back to the default-home settings screens.
 */
object HomeHelper {

    /** requestCode for the home-role request. */
    const val REQUEST_ROLE_HOME = 7301

    /**
     * Transient flag raised when [openOtherHome] has started another home app, so
     * this launcher doesn't re-assert itself afterwards.
     */
    @Volatile
    var suppressAutoHome: Boolean = false

    /**
     * MAIN plus HOME category matches every launcher activity.
     */
    private fun homeIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

    /** True when this app is currently the default home. */
    fun isDefaultHome(context: Context): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val rm = context.getSystemService(RoleManager::class.java)
                // Some devices lack the HOME role; the resolved default activity is checked
                // instead.
                if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME)) {
                    rm.isRoleHeld(RoleManager.ROLE_HOME)
                } else {
                    resolvedHomePackage(context) == context.packageName
                }
            } else {
                resolvedHomePackage(context) == context.packageName
            }
        } catch (_: Exception) {
            // Any failure is reported as not being the default.
            false
        }
    }

    private fun resolvedHomePackage(context: Context): String? = try {
        // MATCH_DEFAULT_ONLY resolves the HOME intent as the system would, so only the package of
        // that resolved activity counts.
        context.packageManager.resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName
    } catch (_: Exception) {
        null
    }

    /**
     * Ask the system to make this launcher the default. Returns true when the role
     * request was launched ([REQUEST_ROLE_HOME]); otherwise falls back to
     * [openHomeSettings] and returns its result.
     */
    fun requestDefaultHome(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val rm = activity.getSystemService(RoleManager::class.java)
                // If the role is already held, no request is made and the settings screen opens
                // instead.
                if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME) && !rm.isRoleHeld(RoleManager.ROLE_HOME)) {
                    // The outcome comes back to the activity's result callback under
                    // REQUEST_ROLE_HOME.
                    activity.startActivityForResult(rm.createRequestRoleIntent(RoleManager.ROLE_HOME), REQUEST_ROLE_HOME)
                    return true
                }
            } catch (_: Exception) {
                // Fall through to the settings fallback.
            }
        }
        return openHomeSettings(activity)
    }

    /** Open the system "choose default home" settings screen. */
    fun openHomeSettings(activity: Activity): Boolean {
        // Intents are tried in order. The first one that starts wins. False only if none starts.
        val intents = mutableListOf(Intent(Settings.ACTION_HOME_SETTINGS))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) intents += Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
        for (intent in intents) {
            try {
                activity.startActivity(intent)
                return true
            } catch (_: Exception) {
            }
        }
        return false
    }

    /** HOME-capable launcher apps other than this one. */
    fun otherHomeApps(context: Context): List<ResolveInfo> {
        val pm = context.packageManager
        val activities: List<ResolveInfo> = try {
            pm.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                0
            ) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
        // This launcher is excluded so it is never offered as the "other" home.
        return activities.filter { it.activityInfo.packageName != context.packageName }
    }

    /**
     * Start the first other HOME-capable launcher by package. On success also raises
     * [suppressAutoHome].
     */
    fun openOtherHome(activity: Activity): Boolean {
        // "First" is query order, not the user's preferred launcher.
        val target = otherHomeApps(activity).firstOrNull() ?: return false
        val intent = homeIntent()
            .setPackage(target.activityInfo.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            activity.startActivity(intent)
            // Raised only after startActivity returned without throwing.
            suppressAutoHome = true
            true
        } catch (_: Exception) {
            false
        }
    }
}
