/*
 * Builds a fresh button each time it is invoked: white text on the activity's translucent pill
 * background, running the given callback when tapped. The layout supplies only its context.
 */
package com.cytavia.launcher

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

class ActionButtonFactory(
    private val layout: LinearLayout,
    private val buttonText: String,
    private val activity: SettingsActivity,
    private val onClick: () -> Unit
) : () -> View {
    override fun invoke(): View {
        // run makes the activity the receiver, so its pill helper can be reached.
        return activity.run {
            Button(layout.context).apply {
                text = buttonText; isAllCaps = false; textSize = 13f
                background = pill(Color.parseColor("#33FFFFFF")); setTextColor(Color.WHITE)
                setOnClickListener { onClick() }
            }
        }
    }
}
