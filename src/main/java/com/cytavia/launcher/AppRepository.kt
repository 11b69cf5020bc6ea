/*
 * Builds the launcher's app list from the package manager and derives first-run dock keys from it.
 * loadApps resolves every launcher activity and skips this app's own package. When a label or icon
 * fails to load, it uses the package name or a shared fallback drawable instead. It then removes
 * duplicate keys and sorts the result. defaultDockKeys takes that sorted list and returns keys in
 * the form "app:package/activity".
 */
package com.cytavia.launcher

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

object AppRepository {

    /**
     * Queries every app that exposes a launcher activity, excluding this
     * launcher itself, without duplicates and sorted by label.
     */
    fun loadApps(context: Context): List<AppInfo> {
        val pm = context.packageManager
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // If the query throws, the result is an empty list rather than an exception.
        val resolved = try {
            pm.queryIntentActivities(query, 0)
        } catch (e: Exception) {
            emptyList()
        }
        // Created once and shared by every entry whose icon is missing or fails to load.
        val fallback: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_app_fallback)
            ?: ColorDrawable(Color.parseColor("#555A66"))
        val apps = resolved.mapNotNull { ri ->
            val ai = ri.activityInfo ?: return@mapNotNull null
            if (ai.packageName == context.packageName) return@mapNotNull null
            AppInfo(
                label = try {
                    // A null, blank or whitespace-only label falls back to the package name.
                    ri.loadLabel(pm)?.toString()?.trim().orEmpty().ifEmpty { ai.packageName }
                } catch (e: Exception) {
                    ai.packageName
                },
                packageName = ai.packageName,
                activityName = ai.name,
                icon = try { ri.loadIcon(pm) ?: fallback } catch (e: Exception) {
                    fallback
                },
            )
        }
        // distinctBy keeps the first entry for each key. The sort ignores case, so "apple" comes
        // before "Banana".
        return apps
            .distinctBy { it.key }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.label })
    }

    /**
     * First-run defaults: picks at most one app per category (maps, music,
     * phone, video) by label keyword or package name hint, and returns up to
     * four dock keys.
     */
    fun defaultDockKeys(apps: List<AppInfo>): List<String> {
        val picks = mutableListOf<AppInfo>()
        fun pick(labelHints: List<String>, pkgHints: List<String>) {
            // The a !in picks check stops one app from filling two categories. The order of the
            // pick calls sets the dock order. Because apps is sorted by label, the alphabetically
            // first match wins each category.
            val hit = apps.firstOrNull { a ->
                a !in picks && (labelHints.any { a.label.contains(it, true) } ||
                    pkgHints.any { a.packageName.contains(it, true) })
            }
            if (hit != null) picks += hit
        }
        pick(listOf("地图", "导航"), listOf("amap", "autonavi", "baidu", "map", "navi", "tencentmap"))
        pick(listOf("音乐", "收音"), listOf("music", "kuwo", "kugou", "qqmusic", "netease", "radio", "ximalaya"))
        pick(listOf("电话", "拨号"), listOf("dialer", "phone", "telecom"))
        pick(listOf("视频", "行车记录"), listOf("video", "player", "dashcam", "dvr"))
        return picks.take(4).map { "app:${it.key}" }
    }
}
