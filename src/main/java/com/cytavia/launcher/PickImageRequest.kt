package com.cytavia.launcher

class PickImageRequest(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.run { pickDocuments(2101, "image/*", false) }
    }
}
