package com.cytavia.launcher

class PickVideoRequest(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.run { pickDocuments(2103, "video/*", false) }
    }
}
