/*
 * Gives each subclass an edge-to-edge window with the system bars hidden, shown only briefly by a
 * swipe. The activity recreates itself on resume when the stored UI-size percentage or language
 * flag differs from the values it was built with.
 */
package com.elneren.cast

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

// ---------- Shared base: immersive mode (hide status + nav bars) ----------

open class BaseActivity : AppCompatActivity() {

    /**
     * Snapshot taken in onCreate. recreate runs onCreate again and refreshes these, so onResume
     * triggers only once per change.
     */
    private var builtPercent = 100
    private var builtAr = false

    override fun onResume() {
        super.onResume()
        // If the UI-size or language setting changed, rebuild so it applies.
        if (Store.uiPercent != builtPercent || Store.isAr != builtAr) recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        builtPercent = Store.uiPercent
        builtAr = Store.isAr
        WindowCompat.setDecorFitsSystemWindows(window, false)
        hideBars()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hides the bars again whenever the window regains focus, so they do not stay visible
        // after focus moves away.
        if (hasFocus) hideBars()
    }

    private fun hideBars() {
        val c = WindowInsetsControllerCompat(window, window.decorView)
        c.hide(WindowInsetsCompat.Type.systemBars())
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
