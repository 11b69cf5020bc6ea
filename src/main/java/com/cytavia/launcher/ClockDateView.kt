/*
 * Shows a large white time line above a row with the date and the Chinese weekday, all with dark
 * shadows, inside a vertical LinearLayout. While the view is attached, a self-reposting Runnable
 * calls updateTime about once a second, and onDetachedFromWindow stops it. Each property setter
 * applies its change at once, and applyPrefs pushes stored preferences through those setters.
 */
package com.cytavia.launcher

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 时钟视图：大字号时间（每秒刷新）+ “M月d日”（无年份）+ 中文星期。
 * 支持 24 小时制 / 字号 / 日期开关 / 时与日期之间的竖排间距。
 */
class ClockDateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /**
     * Assigned in init so that its setup can use dp() and the initial timeTextSizeSp.
     */
    private val timeView: TextView
    private val dateView = TextView(context)
    private val weekView = TextView(context)

    private val hour24 = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * There is no AM/PM marker in the 12-hour pattern, so 14:05 renders as "2:05".
     */
    private val hour12 = SimpleDateFormat("h:mm", Locale.getDefault())
    /**
     * Date and weekday are fixed to the China locale, so they stay Chinese whatever the device
     * locale is.
     */
    private val dateFmt = SimpleDateFormat("M月d日", Locale.CHINA)
    private val weekFmt = SimpleDateFormat("EEEE", Locale.CHINA)

    /**
     * Setting this re-renders the time right away instead of waiting for the next tick.
     */
    var use24h: Boolean = true
        set(value) { field = value; updateTime() }

    var showDate: Boolean = true
        set(value) { field = value; applyVisibility() }

    /** 大字号（sp）；日期/星期按比例跟随。 */
    var timeTextSizeSp: Float = 66f
        set(value) { field = value; timeView.textSize = value; applyDateSize() }

    /** 时/日之间的竖排间距（dp，限制在 0..24，0=紧贴）。 */
    var lineGapDp: Int = 0
        set(value) { field = value.coerceIn(0, 24); applyLineGap() }
    /**
     * Assigned in init; applyLineGap reads its layout params, which only exist after it has been
     * added to this layout.
     */
    private val dateRow: LinearLayout

    /**
     * Each run reschedules itself 1000 ms later, so a minute change shows up within about a
     * second.
     */
    private val ticker = object : Runnable {
        override fun run() {
            updateTime()
            postDelayed(this, 1000L)
        }
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL

        // 白字 + 深色阴影：保证在亮壁纸上也有足够对比度。
        timeView = TextView(context).apply {
            setTextColor(Color.WHITE)
            // Uses the initial 66f, because the property setter does not run for its initial
            // value.
            textSize = timeTextSizeSp
            typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(16), dp(8), dp(16), dp(2))
            setShadowLayer(14f, 0f, 4f, Color.argb(235, 0, 0, 0))
            // Drops the extra font padding so the line gap alone sets the space between time and
            // date.
            includeFontPadding = false
        }
        addView(timeView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })

        // 日期在左，星期紧随其右，整体成一行。
        dateRow = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(16), 0, dp(16), 0)
            for (tv in listOf(dateView, weekView)) {
                tv.setTextColor(Color.argb(238, 255, 255, 255)) // 白色同系，略弱于时间
                tv.gravity = Gravity.CENTER_HORIZONTAL
                tv.setPadding(dp(3), 0, dp(3), dp(5))
                tv.includeFontPadding = false
                tv.setShadowLayer(11f, 0f, 4f, Color.argb(225, 0, 0, 0))
                addView(tv, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            }
            (dateView.layoutParams as? LayoutParams)?.let {
                it.rightMargin = dp(3) // 日与周之间的横向间距
                dateView.layoutParams = it
            }
            (weekView.layoutParams as? LayoutParams)?.let {
                it.leftMargin = dp(4) // 星期前再补一点间距
                weekView.layoutParams = it
            }
        }
        // 时/日间竖排间距由 dateRow 的上边距控制
        addView(dateRow, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })

        // Runs only after both children are added, so that applyLineGap finds dateRow's params and
        // the text is filled before the first draw.
        applyDateSize()
        applyVisibility()
        applyLineGap()
        updateTime()
    }

    /** 调竖排间距：改 dateRow 的上边距。 */
    private fun applyLineGap() {
        // Does nothing if dateRow has not been added to this layout yet.
        val lp = dateRow.layoutParams as? LayoutParams ?: return
        val m = dp(lineGapDp)
        // Skipping an unchanged margin avoids a needless layout request.
        if (lp.topMargin == m) return
        lp.topMargin = m
        dateRow.layoutParams = lp
    }

    /**
     * Truncates: at density 2.75, dp(3) = 8.25, which becomes 8 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /** 日期/星期字号按大字号等比缩放（约为大字号的 34%，不小于 13sp），保证层级。 */
    private fun applyDateSize() {
        // Example: 66 sp gives 22.44 sp, while 30 sp gives 10.2 sp, which is raised to 13 sp.
        val s = (timeTextSizeSp * 0.34f).coerceAtLeast(13f)
        dateView.textSize = s
        weekView.textSize = s
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateTime()
        // updateTime refreshes at once, and the posted ticker then keeps the clock current; the
        // detach handler removes it.
        post(ticker)
    }

    override fun onDetachedFromWindow() {
        // Removed before super so the ticker cannot run on a detached view.
        removeCallbacks(ticker)
        super.onDetachedFromWindow()
    }

    fun applyPrefs(prefs: Prefs) {
        // Each assignment goes through its setter, which redraws immediately.
        showDate = prefs.clockDate
        use24h = prefs.clock24h
        timeTextSizeSp = prefs.clockSizeSp.toFloat()
        lineGapDp = prefs.clockGapDp
        applyVisibility()
        updateTime()
    }

    private fun applyVisibility() {
        // Only the two texts are hidden; dateRow stays, so its top margin still takes space.
        val v = if (showDate) VISIBLE else GONE
        dateView.visibility = v
        weekView.visibility = v
    }

    fun updateTime() {
        // One instant feeds all three formats, so time and date agree across midnight.
        val now = Calendar.getInstance().time
        timeView.text = (if (use24h) hour24 else hour12).format(now)
        dateView.text = dateFmt.format(now)
        weekView.text = weekFmt.format(now)
    }
}
