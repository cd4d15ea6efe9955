/*
 * A View that repaints its whole area on every draw. First comes a diagonal three-stop gradient
 * across the full size. Then a five-point polygon along the left edge is filled with a second,
 * translucent two-color gradient.
 */
package com.elneren.cast

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.View

/**
 * Background drawn in code: navy gradient + a blue parallelogram band
 * (the blue fading out toward the middle).
 */
class BgView(context: Context) : View(context) {
    /**
     * One Paint serves both fills; only its shader is swapped between them.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(cv: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // base navy diagonal gradient
        p.shader = LinearGradient(
            0f, 0f, w, h,
            intArrayOf(Color.parseColor("#101A4A"), Color.parseColor("#070A1E"), Color.parseColor("#04050F")),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP
        )
        cv.drawRect(0f, 0f, w, h, p)

        // blue parallelogram band (left edge, fading toward the right)
        p.shader = LinearGradient(0f, 0f, w * 0.4f, h,
            Color.parseColor("#773A5BD9"), Color.parseColor("#103A5BD9"), Shader.TileMode.CLAMP)

        // The corners are fractions of the view size. On a 1000×600 view the polygon runs (0,60),
        // (200,0), (400,132), (220,570), (0,570).
        val path = Path()
        path.moveTo(0f, h * 0.10f)
        path.lineTo(w * 0.20f, 0f)
        path.lineTo(w * 0.40f, h * 0.22f)
        path.lineTo(w * 0.22f, h * 0.95f)
        path.lineTo(0f, h * 0.95f)
        path.close()
        cv.drawPath(path, p)
    }
}
