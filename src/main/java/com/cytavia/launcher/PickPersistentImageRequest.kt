/*
 * Works like PickImageRequest but passes 2102 and true to pickDocuments.
 */
package com.cytavia.launcher

class PickPersistentImageRequest(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.run { pickDocuments(2102, "image/*", true) }
    }
}
