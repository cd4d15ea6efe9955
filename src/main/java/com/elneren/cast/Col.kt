/*
 * Colour ints used across the UI, each parsed once from a hex string when the object is first
 * used. Most prefixes come as a numbered 1 and 2 pair.
 */
package com.elneren.cast

import android.graphics.Color

// ===== Palette =====
object Col {
    val ORANGE = Color.parseColor("#FF9F1C")
    val DARK = Color.parseColor("#14173A")
    val LIVE1 = Color.parseColor("#FF4125"); val LIVE2 = Color.parseColor("#FFB04D")
    val MOV1 = Color.parseColor("#4F6BFF"); val MOV2 = Color.parseColor("#E79CF6")
    val SER1 = Color.parseColor("#0A8CFF"); val SER2 = Color.parseColor("#00E1FF")
    val SPO1 = Color.parseColor("#1E7BFF"); val SPO2 = Color.parseColor("#2BE04F")
    val SET1 = Color.parseColor("#6A4DFF"); val SET2 = Color.parseColor("#C66BFF")
    val SEL = Color.parseColor("#3C4A9E")
    val LAV = Color.parseColor("#D8DCF8")
}
