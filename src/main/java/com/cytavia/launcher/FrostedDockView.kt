package com.cytavia.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.max

/**
 * Wallpaper-backed frosted taskbar.
 *
 * Draws a blurred version of the wallpaper (clipped to the dock's own rounded
 * rect), then a translucent tint on top chosen by [tone], so the dock reads as frosted
 * glass over the wallpaper. A delicate curved inward shadow along the
 * whole frame gives it a lifted, layered edge.
 *
 * The host passes the wallpaper via [setWallpaper]. It is center-cropped to this
 * view's aspect ratio before blurring.
 */
class FrostedDockView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /** Style name, "frosted" by default; stored only. */
    var style: String = "frosted"
        set(value) { field = value; invalidate() }

    /** "white" (default), "black", or "clear" (see-through blurred wallpaper). */
    var tone: String = "white"
        set(value) { field = value; invalidate() }

    /**
     * Clamped to 0..MAX_BLUR (100). Clearing cacheKey makes the next draw rebuild the blurred
     * bitmap at the new radius.
     */
    var blurRadius: Int = 55
        set(value) { field = value.coerceIn(0, MAX_BLUR); cacheKey = ""; invalidate() }

    /**
     * Tint opacity 0..100. 0 = nothing is drawn at all; higher = more solid color.
     */
    var overlayAlpha: Int = 46
        set(value) { field = value.coerceIn(0, 100); invalidate() }

    /**
     * Not clamped here; onDraw caps the pixel radius at half the dock's shorter side.
     */
    var cornerRadiusDp: Int = 28
        set(value) { field = value; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
    private val clipPath = Path()
    private val rect = RectF()

    private var source: Bitmap? = null
    private var cached: Bitmap? = null
    /**
     * An empty key never matches a built key, so clearing it marks the cached blur as stale.
     */
    private var cacheKey = ""

    init { setWillNotDraw(false) }

    fun setWallpaper(bitmap: Bitmap?) {
        source = bitmap
        cacheKey = ""
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        cacheKey = ""
    }

    override fun onDraw(canvas: Canvas) {
        if (width <= 0 || height <= 0) return
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        // At density 2, 28dp gives 56px, but a 40px-tall dock caps it to 20px, so the ends form
        // half circles.
        val r = dp(cornerRadiusDp.toFloat()).coerceAtMost(minOf(rect.width(), rect.height()) / 2f)

        // Maps percent to 0..255: the default 46 gives 46*255/100 = 117.
        val layer = (overlayAlpha * 255 / 100).coerceIn(0, 255)
        // Fully transparent tint: draw nothing.
        if (layer == 0) return

        // The early return above runs before any canvas.save(), so save/restore stay paired. It
        // also skips the wallpaper in every tone.
        clipPath.reset()
        clipPath.addRoundRect(rect, r, r, Path.Direction.CW)

        canvas.save()
        canvas.clipPath(clipPath)

        val blurred = blurredBitmap()
        when (tone) {
            "clear" -> {
                if (blurred != null) {
                    paint.alpha = layer
                    canvas.drawBitmap(blurred, null, rect, paint)
                } else {
                    // With no wallpaper, "clear" falls back to a faint white wash of alpha 24
                    // scaled by the layer.
                    canvas.drawColor(Color.argb(scale(24, layer), 255, 255, 255))
                }
            }
            "black" -> {
                if (blurred != null) {
                    // In "black", the wallpaper shows at 120/255 under a near-opaque dark tint. In
                    // the default tone it shows at 80/255 under an even denser light tint.
                    paint.alpha = scale(120, layer)
                    canvas.drawBitmap(blurred, null, rect, paint)
                }
                canvas.drawColor(Color.argb(scale(206, layer), 8, 12, 18))
            }
            else -> {
                if (blurred != null) {
                    paint.alpha = scale(80, layer)
                    canvas.drawBitmap(blurred, null, rect, paint)
                }
                canvas.drawColor(Color.argb(scale(232, layer), 250, 251, 253))
            }
        }
        canvas.restore()

        // Delicate curved inward edge shadow along the whole frame.
        canvas.save()
        canvas.clipPath(clipPath)
        paint.style = Paint.Style.STROKE
        paint.color = Color.BLACK
        for (i in 0 until 5) {
            paint.strokeWidth = dp(1.4f + i * 2.2f)
            // Base alpha runs 26, 22, 18, 14, 10 as strokes widen, then scales by the layer: 26 at
            // layer 117 gives 11.
            paint.alpha = (26 - i * 4).coerceAtLeast(5) * layer / 255
            canvas.drawRoundRect(rect, r, r, paint)
        }
        canvas.restore()
        // paint is shared with the bitmap draws, so it goes back to opaque fill for the next pass.
        paint.alpha = 255
        paint.style = Paint.Style.FILL
    }

    /** Scales an alpha value by the layer opacity (both 0..255). */
    private fun scale(alpha: Int, layer: Int): Int = alpha * layer / 255

    private fun blurredBitmap(): Bitmap? {
        val src = source ?: return null
        // Identity hash ties the cache to the bitmap object. Pixels changed in place on the same
        // object reuse the old blur.
        val key = "${width}-${height}-${blurRadius}-${System.identityHashCode(src)}"
        if (cached != null && key == cacheKey) return cached
        // Blurs at one fifth size and stretches back on draw. A 1000x100 dock blurs a 200x20
        // bitmap.
        val scale = 5
        val sw = max(1, width / scale)
        val sh = max(1, height / scale)
        // Center-crop the wallpaper to this view's aspect ratio, scaled to fill.
        val small = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888)
        val c = Canvas(small)
        val srcW = src.width.toFloat()
        val srcH = src.height.toFloat()
        val targetRatio = sw.toFloat() / sh
        val cropW: Float
        val cropH: Float
        // Example: 1080x2400 wallpaper, target ratio 200/20 = 10. 0.45 < 10, so cropW = 1080 and
        // cropH = 108, centered at top 1146.
        if (srcW / srcH > targetRatio) { cropH = srcH; cropW = srcH * targetRatio } else { cropW = srcW; cropH = srcW / targetRatio }
        val left = ((srcW - cropW) / 2f).toInt().coerceAtLeast(0)
        val top = ((srcH - cropH) / 2f).toInt().coerceAtLeast(0)
        val from = Rect(left, top, (left + cropW).toInt().coerceAtMost(src.width), (top + cropH).toInt().coerceAtMost(src.height))
        // onDraw may have left a partial alpha on paint; the crop must be drawn opaque.
        paint.alpha = 255
        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL
        c.drawBitmap(src, from, RectF(0f, 0f, sw.toFloat(), sh.toFloat()), paint)
        val out = BlurUtil.blur(small, blurRadius)
        small.recycle()
        cached = out
        cacheKey = key
        return out
    }

    private fun dp(v: Float): Float = v * resources.displayMetrics.density

    companion object {
        private const val MAX_BLUR = 100
    }
}
