package com.cytavia.launcher

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.math.abs

/** Bắt cử chỉ vuốt ngang để chuyển trang; nhường cho child khi hướng vuốt bị tắt. */
class SwipeHostLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    var onSwipeLeft: (() -> Unit)? = null
    var onSwipeRight: (() -> Unit)? = null
    var allowSwipeLeft = true
    var allowSwipeRight = true
    var swipeEnabled = true

    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    private var passedToChild = false
    private val slop = resources.displayMetrics.density * 18f
    private val threshold = resources.displayMetrics.density * 64f

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!swipeEnabled) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x; downY = ev.y; dragging = false; passedToChild = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (passedToChild) return false   // đã nhường child, không giữ cử chỉ
                val dx = ev.x - downX
                val dy = ev.y - downY
                // A swipe starts only once horizontal travel passes 18dp and is over 1.3 times the
                // vertical travel, so mostly vertical drags stay with the child.
                if (!dragging && abs(dx) > slop && abs(dx) > abs(dy) * 1.3f) {
                    if ((dx < 0 && !allowSwipeLeft) || (dx > 0 && !allowSwipeRight)) {
                        // This flag holds until the next ACTION_DOWN, so the rest of this gesture
                        // is never intercepted, even if it turns the other way.
                        passedToChild = true; return false
                    }
                    dragging = true
                    return true   // intercept → child mất cử chỉ
                }
            }
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // A touch no child took comes here alone: it is kept from its down and watched for a swipe.
        if (!dragging && !onInterceptTouchEvent(ev)) return swipeEnabled && ev.actionMasked == MotionEvent.ACTION_DOWN
        when (ev.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val dx = ev.x - downX
                // CANCEL only resets the drag; callbacks fire only on UP past 64dp.
                if (ev.actionMasked == MotionEvent.ACTION_UP) {
                    if (dx < -threshold) onSwipeLeft?.invoke()
                    else if (dx > threshold) onSwipeRight?.invoke()
                }
                dragging = false
            }
        }
        return true
    }
}
