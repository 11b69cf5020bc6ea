/*
 * Keeps user-picked button icons as PNG files in a user_icons folder under the app's files
 * directory, one file per key. Every public call finds its file through fileFor, so has, save,
 * load and clear all agree on the same path for a key. save decodes the picked image, shrinks it
 * so its longer side is at most 256 px, and writes it. load decodes that file back into a
 * Drawable. save, load and clear catch exceptions and return false, null or nothing instead.
 */
package com.cytavia.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max

/** Custom button icons, stored as PNGs under filesDir keyed by an action key. */
object IconStore {

    const val FLOATING_BUTTON_KEY = "floating-button"
    const val ACTION_SETTINGS_KEY = "action:settings"
    const val ACTION_RESTORE_KEY = "action:restore"

    private fun dir(context: Context): File = File(context.filesDir, "user_icons").apply { mkdirs() }

    /**
     * Base64 turns characters such as ':' in keys into file-name characters from the URL-safe
     * alphabet, with no line breaks, so distinct keys give distinct names.
     */
    private fun fileFor(context: Context, key: String): File {
        val safe = Base64.encodeToString(key.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        return File(dir(context), "$safe.png")
    }

    fun has(context: Context, key: String): Boolean = fileFor(context, key).exists()

    /** Scale the picked image down (max 256px) and store it as a PNG. */
    fun save(context: Context, key: String, uri: Uri): Boolean {
        return try {
            val source = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: return false
            val maxDim = 256
            val w = source.width
            val h = source.height
            // For example, a 1024x512 image gives s = 0.25 and a 256x128 result.
            val scaled = if (max(w, h) > maxDim) {
                val s = maxDim.toFloat() / max(w, h)
                Bitmap.createScaledBitmap(source, max(1, (w * s).toInt()), max(1, (h * s).toInt()), true)
            } else {
                source
            }
            val ok = FileOutputStream(fileFor(context, key)).use { out ->
                scaled.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            // Only a newly scaled copy is recycled here, so the source is not recycled twice.
            if (scaled != source) scaled.recycle()
            source.recycle()
            ok
        } catch (_: Exception) {
            false
        }
    }

    fun load(context: Context, key: String): Drawable? {
        val f = fileFor(context, key)
        // A missing file returns null without attempting a decode.
        if (!f.exists()) return null
        return try {
            val bmp = BitmapFactory.decodeFile(f.absolutePath) ?: return null
            BitmapDrawable(context.resources, bmp)
        } catch (_: Exception) {
            null
        }
    }

    fun clear(context: Context, key: String) {
        try { fileFor(context, key).delete() } catch (_: Exception) {}
    }
}
