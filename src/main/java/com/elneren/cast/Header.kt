/*
 * Builds a horizontal gradient bar with a back button, a title and a right-hand container for
 * extra controls. The title takes whatever width is free, which pushes the container to the right
 * edge. Callers append controls through add(), which gives each one a 6dp left margin, or reach
 * the container directly through right().
 */
package com.elneren.cast

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

// Section header bar: back + title + optional right controls.
class Header(ctx: Context, title: String, c1: Int, c2: Int, onBack: () -> Unit) : LinearLayout(ctx) {
    private val right = LinearLayout(ctx)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(c1, c2))
        setPadding(dp(ctx, 8), 0, dp(ctx, 12), 0)

        val back = ImageView(ctx).apply {
            setImageResource(R.drawable.ic_back)
            setPadding(dp(ctx, 4), dp(ctx, 4), dp(ctx, 4), dp(ctx, 4))
            isFocusable = true; isClickable = true
            background = states(
                ctx.shape(Color.parseColor("#66FFFFFF"), 20),
                ctx.shape(Color.TRANSPARENT, 20)
            )
            // Back is the only built-in action, and the caller's onBack decides what leaving
            // means.
            setOnClickListener { onBack() }
        }
        addView(back, LayoutParams(dp(ctx, 30), dp(ctx, 30)))

        // Zero width with weight 1 lets the title absorb all space the back button and right
        // container leave unused.
        addView(ctx.tv(title, 16f, Color.WHITE, bold = true).apply {
            setPadding(dp(ctx, 4), 0, 0, 0)
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        right.orientation = HORIZONTAL
        right.gravity = Gravity.CENTER_VERTICAL
        // Added last so it sits after the title; it stays empty until add() is called.
        addView(right, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun add(v: View) {
        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            .apply { leftMargin = dp(context, 6) }
        right.addView(v, lp)
    }

    fun right(): LinearLayout = right
}
