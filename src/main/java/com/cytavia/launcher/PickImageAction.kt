package com.cytavia.launcher

/** Lets the user pick a single image document. */
class PickImageAction(
    private val settings: SettingsActivity,
) : () -> Unit {
    override fun invoke() = settings.pickDocuments(2104, "image/*", false)
}
