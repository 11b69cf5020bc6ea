/*
 * Holds one dock entry, either an installed app or an action, with a key prefixed "app:" or
 * "action:" so both kinds can share one key space. The factories set exactly one of app and
 * actionId.
 */
package com.cytavia.launcher

import android.graphics.drawable.Drawable

/**
 * 一个启动项：要么是已安装应用（app != null），要么是动作项（actionId != null）。
 */
data class DockItem(
    val key: String,
    val label: String,
    val icon: Drawable,
    val app: AppInfo? = null,        // 已安装应用；动作项为 null
    val actionId: String? = null,    // 动作 id；应用项为 null
) {
    /** 是否为动作项（而非应用）。 */
    val isAction: Boolean get() = actionId != null

    companion object {
        const val PREFIX_APP = "app:"
        const val PREFIX_ACTION = "action:"

        fun app(info: AppInfo) = DockItem("$PREFIX_APP${info.key}", info.label, info.icon, info, null)
        /**
         * Example: action("x", …) gets the key "action:x".
         */
        fun action(id: String, label: String, icon: Drawable) =
            DockItem("$PREFIX_ACTION$id", label, icon, null, id)
    }
}
