/*
 * Blurs a mutable ARGB_8888 copy of the bitmap and leaves the source unchanged. blur maps strength
 * to a radius, then runs boxBlur three times. Each boxBlur call does a horizontal pass into a
 * scratch array and a vertical pass back. Each pass uses a running per-channel window sum, so its
 * cost does not grow with the radius. Indices past the borders clamp, which repeats the edge
 * pixels.
 */
package com.cytavia.launcher

import android.graphics.Bitmap

/**
 * Tiny dependency-free box blur.
 */
object BlurUtil {

    /**
     * @param source  bitmap to blur
     * @param strength  0..100 — higher = blurrier
     */
    fun blur(source: Bitmap, strength: Int): Bitmap {
        // Even strength 0 returns this copy rather than the source.
        val out = source.copy(Bitmap.Config.ARGB_8888, true)
        // Integer math gives radius 1 + 1450/100 = 15 for strength 50.
        val s = strength.coerceIn(0, 100)
        if (s <= 0) return out
        // Map slider to a box-blur radius: 1 → 1px, 100 → 30px
        val radius = (1 + s * 29 / 100).coerceIn(1, 30)
        // Three successive box passes approximate a Gaussian blur.
        repeat(3) { boxBlur(out, radius) }
        return out
    }

    private fun boxBlur(bitmap: Bitmap, radius: Int) {
        val w = bitmap.width
        val h = bitmap.height
        // Bitmaps under 2 pixels wide or tall come back unblurred.
        if (w < 2 || h < 2) return
        val r = radius.coerceIn(1, 32)
        // div is the window width, for example 31 pixels at radius 15.
        val div = r * 2 + 1

        // After both passes, src holds the output, while tmp holds the horizontal result that the
        // vertical pass reads.
        val src = IntArray(w * h)
        val tmp = IntArray(w * h)
        bitmap.getPixels(src, 0, w, 0, 0, w, h)

        // horizontal pass
        for (y in 0 until h) {
            var ta = 0; var tr = 0; var tg = 0; var tb = 0
            val row = y * w
            // This primes the window sum for x = 0, and the clamp counts the left border pixel
            // once for each missing neighbour.
            for (x in -r..r) {
                val c = src[x.coerceIn(0, w - 1) + row]
                ta += c ushr 24 and 0xFF
                tr += c ushr 16 and 0xFF
                tg += c ushr 8 and 0xFF
                tb += c and 0xFF
            }
            for (x in 0 until w) {
                // Each channel becomes its window sum divided by div, and integer division
                // truncates.
                tmp[x + row] = (ta / div shl 24) or ((tr / div) shl 16) or
                        ((tg / div) shl 8) or (tb / div)
                // The window slides by dropping the pixel leaving on the left and adding the one
                // entering on the right.
                val c1 = src[(x - r).coerceIn(0, w - 1) + row]
                val c2 = src[(x + r + 1).coerceIn(0, w - 1) + row]
                ta += (c2 ushr 24 and 0xFF) - (c1 ushr 24 and 0xFF)
                tr += (c2 ushr 16 and 0xFF) - (c1 ushr 16 and 0xFF)
                tg += (c2 ushr 8 and 0xFF) - (c1 ushr 8 and 0xFF)
                tb += (c2 and 0xFF) - (c1 and 0xFF)
            }
        }
        // vertical pass
        for (x in 0 until w) {
            var ta = 0; var tr = 0; var tg = 0; var tb = 0
            for (y in -r..r) {
                // Same priming as the horizontal pass, but down a column of tmp with the top edge
                // clamped.
                val c = tmp[y.coerceIn(0, h - 1) * w + x]
                ta += c ushr 24 and 0xFF
                tr += c ushr 16 and 0xFF
                tg += c ushr 8 and 0xFF
                tb += c and 0xFF
            }
            for (y in 0 until h) {
                // Writing into src here is fine because the vertical pass reads only tmp.
                src[x + y * w] = (ta / div shl 24) or ((tr / div) shl 16) or
                        ((tg / div) shl 8) or (tb / div)
                val c1 = tmp[(y - r).coerceIn(0, h - 1) * w + x]
                val c2 = tmp[(y + r + 1).coerceIn(0, h - 1) * w + x]
                ta += (c2 ushr 24 and 0xFF) - (c1 ushr 24 and 0xFF)
                tr += (c2 ushr 16 and 0xFF) - (c1 ushr 16 and 0xFF)
                tg += (c2 ushr 8 and 0xFF) - (c1 ushr 8 and 0xFF)
                tb += (c2 and 0xFF) - (c1 and 0xFF)
            }
        }
        bitmap.setPixels(src, 0, w, 0, 0, w, h)
    }
}
