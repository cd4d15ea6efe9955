/*
 * Decides whether the device acts as a TV, and from that whether the app's own search keyboard
 * replaces the system IME. useAppKb follows a stored "app" or "system" choice and falls back to
 * isTv for any other value.
 */
package com.elneren.cast

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/** Whether this device is a TV: leanback or television feature, no touchscreen,
 *  or a television UI mode. */
fun Context.isTv(): Boolean {
    val pm = packageManager
    val leanback = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        pm.hasSystemFeature("android.hardware.type.television")
    if (leanback) return true
    // With a touchscreen, only a television UI mode counts as a TV.
    if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
        val mode = (getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType
        // If there is no UiModeManager, the mode is null, which is not television, so a touch
        // device then counts as not a TV.
        if (mode != Configuration.UI_MODE_TYPE_TELEVISION) return false
    }
    // Reached by devices without leanback and without a touchscreen, or by touch devices in
    // television mode.
    return true
}

/** Whether to show the in-app search keyboard instead of the system IME. */
fun Context.useAppKb(): Boolean = when (Store.kb) {
    "app" -> true
    "system" -> false
    else -> isTv()
}
@JvmName("useAppKbFor") fun useAppKb(c: Context): Boolean = c.useAppKb()
