/*
 * An accessibility service that watches window-state changes and performs the global HOME action
 * when the foreground package is another home app while this launcher is the default home. A 1.2 s
 * check gate, a 60 s cache of the other home packages and a cap of 4 returns per 60 s window limit
 * how often it acts. Landing back in this package clears HomeHelper's suppress flag. The companion
 * keeps the connected instance so that other code can call perform or isEnabled.
 */
package com.cytavia.launcher

import android.accessibilityservice.AccessibilityService
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent

/**
 * 无障碍服务，承担两件事：
 *
 * 1. **自动回到本启动器**：本启动器为默认 HOME 时，若前台窗口切到了其他桌面应用，
 *    执行全局 HOME 回到本启动器；检查有频率门，且每个计数窗口内回归次数有上限。
 * 2. **提供全局操作**：供其他组件通过 [perform] 调用。
 */
class DockAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Cleared again in onDestroy; the field is volatile so other threads see the change.
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        // 已回到本启动器 → 立刻解除抑制
        if (pkg == packageName) {
            HomeHelper.suppressAutoHome = false
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (now - lastCheckAt < CHECK_GATE_MS) return
        // The gate time is recorded before the suppression checks, so suppressed or ignored events
        // also hold off the next check for 1.2 s.
        lastCheckAt = now
        if (HomeHelper.suppressAutoHome) return          // 被显式抑制时不回归
        if (!isOtherHome(pkg)) return                    // 不是其他桌面应用 → 不回归
        if (!HomeHelper.isDefaultHome(this)) return      // 非默认 HOME → 回归无效
        // The window starts at the first counted return. Returns at 0, 10, 20 and 30 s reach 4;
        // further events are ignored until 60 s, when the count resets.
        if (returns == 0 || now - returnsSince >= RETURN_WINDOW_MS) {
            returnsSince = now
            returns = 0
        }
        if (returns >= MAX_RETURNS) return               // 达到上限后停止
        // Only successful HOME actions count toward the cap.
        if (performGlobalAction(GLOBAL_ACTION_HOME)) returns++
    }

    private fun isOtherHome(pkg: String): Boolean {
        val nowMs = SystemClock.elapsedRealtime()
        var set = homePackages
        // Rebuilt from HomeHelper.otherHomeApps' activity package names at most every 60 s, so a
        // newly installed home app can go unnoticed for up to a minute.
        if (set == null || nowMs - homePackagesAt >= HOME_CACHE_MS) {
            set = HashSet()
            for (resolve in HomeHelper.otherHomeApps(this)) set.add(resolve.activityInfo.packageName)
            homePackages = set
            homePackagesAt = nowMs
        }
        return set.contains(pkg)
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        instance = null
        homePackages = null
        super.onDestroy()
    }

    companion object {
        @Volatile private var instance: DockAccessibilityService? = null
        /** 服务是否已由用户开启并连接。 */
        fun isEnabled(): Boolean = instance != null

        /** 执行全局操作；服务未连接或出错时返回 false。 */
        fun perform(action: Int): Boolean = try {
            // Returns false when no instance is connected or the call throws.
            instance?.performGlobalAction(action) ?: false
        } catch (_: Exception) {
            false
        }

        private const val MAX_RETURNS = 4            // 计数窗口内自动回归上限
        private const val RETURN_WINDOW_MS = 60_000L // 回归计数窗口
        private const val CHECK_GATE_MS = 1_200L     // 两次检查的最小间隔
        private const val HOME_CACHE_MS = 60_000L    // 其他桌面包名缓存时长
    }

    private var lastCheckAt = 0L
    private var returns = 0
    private var returnsSince = 0L
    private var homePackages: Set<String>? = null
    private var homePackagesAt = 0L
}
