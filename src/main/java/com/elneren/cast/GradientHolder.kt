/*
 * Returns a new rounded two-color diagonal gradient on each call, shown behind episode thumbnails
 * when no image covers it.
 */
package com.elneren.cast

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

/** Colorful gradient poster placeholder used for episode thumbs. */
object GradientHolder {
    fun poster(): Drawable = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(0xFF7B3FE4.toInt(), 0xFF1E6BFF.toInt())
    ).apply { cornerRadius = 12f }
}
