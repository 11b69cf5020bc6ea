/*
 * Builds a horizontal row that pairs a status label in the given color with a button styled like
 * ActionButtonFactory's. Every invocation creates new views, and the passed layout supplies only
 * the context.
 */
package com.cytavia.launcher

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class ActionStatusRowFactory(
    private val layout: LinearLayout,
    private val status: String,
    private val statusColor: Int,
    private val activity: SettingsActivity,
    private val buttonText: String,
    private val onClick: () -> Unit
) : () -> View {
    override fun invoke(): View {
        // Running on the activity exposes its dp and pill helpers while the row is assembled.
        return activity.run {
            LinearLayout(layout.context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // The 12 dp right margin separates the label from the button.
                addView(TextView(context).apply { text = status; textSize = 13f; setTextColor(statusColor) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(12) })
                addView(Button(context).apply { text = buttonText; isAllCaps = false; textSize = 13f; background = pill(Color.parseColor("#33FFFFFF")); setTextColor(Color.WHITE); setOnClickListener { onClick() } })
            }
        }
    }
}
