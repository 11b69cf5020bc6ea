/*
 * Shows an image cropped to fill the view, then paints black over it at an opacity set by dim, a
 * percentage; setting dim redraws the view.
 */
package com.cytavia.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

/**
 * Ảnh nền phủ kín + làm tối qua % phủ đen.
 */
class WallpaperView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    var dim: Int = 18 // % phủ đen lên ảnh
        set(value) { field = value; invalidate() }

    init {
        scaleType = ImageView.ScaleType.CENTER_CROP
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (dim > 0) {
            // For example, dim 18 gives 45.9, which truncates to alpha 45; values above 100 clamp
            // to 255.
            val a = (dim * 2.55f).toInt().coerceIn(0, 255)
            canvas.drawColor(Color.argb(a, 0, 0, 0))
        }
    }
}
