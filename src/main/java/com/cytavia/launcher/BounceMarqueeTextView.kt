package com.cytavia.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

/**
 * A TextView that (only when its text doesn't fit) slides the text
 * left/right like a ticker until it reaches an end, pauses, then reverses.
 *
 * Notes:
 *  - Setting text with an *equal* string must NOT reset the marquee.
 *    We ignore no-op setText calls and only reset on change.
 *  - The scroll offset is allowed to go the FULL distance so the end of the
 *    string actually reaches the viewport; we reverse only when we hit an end.
 *  - Animation only runs while attached and visible; started lazily on
 *    attach, stopped on detach / hide so off-screen widgets never animate.
 */
class BounceMarqueeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextView(context, attrs) {

    private var maxPx = 0f          // how far we can scroll (0 = fits, no motion)
    private var offsetPx = 0f       // current scroll position
    private var direction = 1       // +1 scrolling content left, -1 back right
    private var running = false
    private var attached = false
    private var windowVisible = true
    private var measurePending = true
    private var stepPx = 1f
    private var label: String? = null  // last-seen text, to ignore no-op setText

    private val tailPx = TAIL_DP * resources.displayMetrics.density
    private val metrics = Paint.FontMetrics()

    init {
        maxLines = 1
        isHorizontalFadingEdgeEnabled = false
        val density = resources.displayMetrics.density
        stepPx = STEP_DP * density
    }

    override fun setText(text: CharSequence?, type: BufferType) {
        // Ignore no-op assignments: re-setting the identical text would restart the marquee.
        val newLabel = text?.toString()
        // Null always passes through and resets the view. An equal string returns before
        // super.setText, so a different span or BufferType carrying the same characters is ignored
        // too.
        if (newLabel != null && newLabel == label) return
        super.setText(text, type)
        label = newLabel
        offsetPx = 0f
        direction = 1
        measurePending = true
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Fall back to the view's current text so onDraw has a label when none was recorded
        // through setText.
        if (label == null) label = text?.toString()
        attached = true
        startIfNeeded()
    }

    override fun onDetachedFromWindow() {
        stopMarquee()
        attached = false
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        windowVisible = (visibility == View.VISIBLE)
        if (windowVisible) startIfNeeded() else stopMarquee()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // changedView may be an ancestor, so startIfNeeded() also checks this view's own
        // visibility.
        if (visibility == View.VISIBLE) startIfNeeded() else stopMarquee()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Measurement is deferred to the next onDraw, when the new width is available.
        measurePending = true   // this is when width is first actually known
    }

    override fun onDraw(canvas: Canvas) {
        if (measurePending) {
            measurePending = false
            recompute()
        }
        val txt = label
        if (txt.isNullOrEmpty()) return

        // super.onDraw is never called, so only label is drawn, as a single line centred
        // vertically within the compound padding.
        paint.color = currentTextColor
        paint.getFontMetrics(metrics)
        val availH = height - compoundPaddingTop - compoundPaddingBottom
        val textH = metrics.descent - metrics.ascent
        val top = compoundPaddingTop + (availH - textH) / 2f
        val baseline = top - metrics.ascent

        canvas.save()
        // Keeps the shifted text inside the view's bounds.
        canvas.clipRect(0, 0, width, height)
        canvas.drawText(txt, compoundPaddingLeft - offsetPx, baseline, paint)
        canvas.restore()
    }

    private fun recompute() {
        val txt = label
        val textWidth = if (txt.isNullOrEmpty()) 0f else paint.measureText(txt)
        val availW = (width - compoundPaddingLeft - compoundPaddingRight).coerceAtLeast(0)
        // Example: text 300px, tail 10dp at density 2 (20px), available width 250px gives maxPx =
        // 70.
        maxPx = (textWidth + tailPx - availW).coerceAtLeast(0f)   // full distance => end reaches viewport
        // Keeps the offset in range after a resize shrinks maxPx.
        offsetPx = offsetPx.coerceIn(0f, maxPx)
        if (maxPx <= 0f) {
            offsetPx = 0f
            stopMarquee()
        } else {
            startIfNeeded()    // text just became too long; begin the bounce
        }
    }

    private fun startIfNeeded() {
        // The running check ensures only one tick chain is ever scheduled.
        if (running || !attached || !windowVisible || visibility != View.VISIBLE) return
        // Only animate once the width is measured and the text overflows.
        if (measurePending || maxPx <= 0f) return
        running = true
        removeCallbacks(tick)
        // Holds at the start before the first move.
        postDelayed(tick, HOLD_MS)
    }

    override fun stopMarquee() {
        running = false
        removeCallbacks(tick)
    }

    private val tick = object : Runnable {
        override fun run() {
            // A tick already queued when stopMarquee() ran does nothing.
            if (!running) return
            if (direction > 0 && offsetPx >= maxPx) {                 // reached right end -> wait, reverse
                direction = -1
                postDelayed(this, HOLD_MS)
                return
            }
            if (direction < 0 && offsetPx <= 0f) {                    // reached left end -> wait, reverse
                direction = 1
                postDelayed(this, HOLD_MS)
                return
            }
            // Example: 0.9dp at density 2 is 1.8px every 33ms, so a maxPx of 70 takes about 39
            // frames (~1.3s) each way, plus a 900ms pause at each end.
            offsetPx = (offsetPx + direction * stepPx).coerceIn(0f, maxPx)
            invalidate()
            postDelayed(this, FRAME_MS)
        }
    }

    companion object {
        private const val STEP_DP = 0.9f     // dp step per frame
        private const val TAIL_DP = 10f      // extra scroll past the end of the text
        private const val FRAME_MS = 33L      // ~30 fps
        private const val HOLD_MS = 900L      // pause at each end
    }
}
