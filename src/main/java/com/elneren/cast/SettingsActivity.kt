/*
 * Builds a settings screen from stored preferences and account data. onCreate stacks a background,
 * a header whose action closes the activity, and a scrolling column held in box. build() fills box
 * through row(), first with the cached account and again after a successful refresh. Each row's
 * click changes one Store value, then calls build() to redraw the rows or recreate() to restart
 * the activity.
 */
package com.elneren.cast

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class SettingsActivity : BaseActivity() {
    /**
     * Set in onCreate before build() runs, because build() and row() both add their rows to it.
     */
    private lateinit var box: LinearLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        val stage = FrameLayout(ctx)
        stage.addView(BgView(ctx), MATCH, MATCH)
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        col.addView(Header(ctx, "SETTINGS", Col.SET1, Col.SET2) { finish() }, MATCH, dp(ctx, 40))
        val sc = ScrollView(ctx)
        box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(ctx, 40), dp(ctx, 12), dp(ctx, 40), dp(ctx, 12)) }
        // A WRAP height lets the column grow taller than the screen, so the ScrollView
        // can scroll it.
        sc.addView(box, MATCH, WRAP)
        col.addView(sc, MATCH, MATCH)
        stage.addView(col, MATCH, MATCH)
        setContentView(stage)
        build()
        // The first build() uses whatever Api.account already holds; the rows are redrawn only
        // when the refresh returns non-null.
        lifecycleScope.launch { if (Api.refreshAccount() != null) build() }
    }

    /**
     * Appends one row to box: the title takes the spare width through weight 1, and the value sits
     * at the right end.
     */
    private fun row(title: String, value: String, act: () -> Unit) {
        val ctx = this
        val r = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
            background = states(shape(ctx, Col.LAV, 12), shape(ctx, Color.parseColor("#26FFFFFF"), 12))
            isFocusable = true; isClickable = true
        }
        val t = tv(ctx, title, 12f, Color.WHITE, true)
        val vtxt = tv(ctx, value, 11f, Color.LTGRAY)
        r.addView(t, LinearLayout.LayoutParams(0, WRAP, 1f))
        r.addView(vtxt)
        // While the row has focus both texts turn Col.DARK; when focus leaves, they go back to
        // white and light gray.
        r.setOnFocusChangeListener { _, f -> t.setTextColor(if (f) Col.DARK else Color.WHITE); vtxt.setTextColor(if (f) Col.DARK else Color.LTGRAY) }
        r.setOnClickListener { act() }
        box.addView(r, LinearLayout.LayoutParams(MATCH, WRAP).apply { bottomMargin = dp(ctx, 8) })
    }

    private fun build() {
        // Clearing first makes each call replace the rows instead of adding a second copy below
        // the old ones.
        box.removeAllViews()
        val acc = Api.account
        if (acc != null) {
            row("Expiry date", expiryDate(acc)) { }
            // A blank activeConn is shown as 0, for example "0 / 2".
            if (acc.maxConn.isNotBlank()) row("Connections", "${acc.activeConn.ifBlank { "0" }} / ${acc.maxConn}") { }
            if (acc.status.isNotBlank()) row("Status", L(acc.status) + if (acc.trial) " (" + L("Trial") + ")" else "") { }
        }
        val tzVals = listOf("eg", "jo", "both")
        val tzLabels = mapOf("eg" to "Egypt time", "jo" to "Jordan time", "both" to "Egypt + Jordan")
        row("Match times", tzLabels[Store.sportTz] ?: "Egypt time") {
            // Cycles eg, jo, both, then eg again; an unknown value has index -1, which is raised
            // to 0, so its next pick is jo.
            Store.sportTz = tzVals[(tzVals.indexOf(Store.sportTz).coerceAtLeast(0) + 1) % 3]; build()
        }
        val kbv = listOf("auto", "app", "system")
        row("Keyboard", mapOf("auto" to "Auto", "app" to "On-screen (app)", "system" to "System")[Store.kb] ?: "Auto") {
            Store.kb = kbv[(kbv.indexOf(Store.kb).coerceAtLeast(0) + 1) % 3]; build()
        }
        val lv = listOf("auto", "en", "ar")
        row("Language", mapOf("auto" to "Auto", "en" to "English", "ar" to "العربية")[Store.lang] ?: "Auto") {
            // recreate() restarts the activity instead of calling build(), so the whole screen is
            // set up again.
            Store.lang = lv[(lv.indexOf(Store.lang).coerceAtLeast(0) + 1) % 3]; recreate()
        }
        val uv = listOf(100, 115, 130, 150)
        row("Interface size", mapOf(100 to "Normal", 115 to "Large", 130 to "X-Large", 150 to "XX-Large")[Store.uiPercent] ?: "Normal") {
            // Taking the remainder by uv.size wraps the last size back to the first: 150 has index
            // 3, 3 + 1 = 4 and 4 % 4 = 0, which gives 100.
            Store.uiPercent = uv[(uv.indexOf(Store.uiPercent).coerceAtLeast(0) + 1) % uv.size]; recreate()
        }
        row("Auto quality (by network speed)", if (Store.autoQuality) "On" else "Off") { Store.autoQuality = !Store.autoQuality; build() }
        row("Live stream format", Store.liveExt) { Store.liveExt = if (Store.liveExt == "m3u8") "ts" else "m3u8"; build() }
        val fv = listOf("Fit", "Stretch", "Zoom")
        // The shown label clamps aspect to 0..2, while a click stores (aspect + 1) % 3.
        row("Default video size", fv[Store.aspect.coerceIn(0, 2)]) { Store.aspect = (Store.aspect + 1) % 3; build() }
        val ev = listOf("auto", "exo", "vlc")
        row("Player", mapOf("auto" to "Auto (VLC on error)", "exo" to "ExoPlayer", "vlc" to "VLC")[Store.engine] ?: "Auto") {
            // Here the index is not clamped, so an unknown engine has index -1, wraps to 0 and
            // becomes auto.
            Store.engine = ev[(ev.indexOf(Store.engine) + 1) % 3]; build()
        }
        row("Software audio decoder (FFmpeg)", if (Store.ffmpeg) "On" else "Off") { Store.ffmpeg = !Store.ffmpeg; build() }
        row("Preload posters at start", if (Store.preload) "On" else "Off") { Store.preload = !Store.preload; build() }
        row("Reload data", "") { Api.clearDisk(); Toast.makeText(this, L("Done"), Toast.LENGTH_SHORT).show() }
        // Clears the hidden_live, hidden_movie and hidden_series keys.
        row("Show hidden categories", "") { listOf("live", "movie", "series").forEach { Store.clear("hidden_$it") }; Toast.makeText(this, L("Done"), Toast.LENGTH_SHORT).show() }
        row("Clear favorites", "") { Store.clear("fav"); Toast.makeText(this, L("Done"), Toast.LENGTH_SHORT).show() }
        row("Clear history", "") { Store.clear("hist"); Toast.makeText(this, L("Done"), Toast.LENGTH_SHORT).show() }
        // Resolves the host before checking for updates, and both run in a coroutine tied to the
        // activity's lifecycle.
        row("Check for updates", "") { lifecycleScope.launch { Api.resolveHost(); Updater.check(this@SettingsActivity, true) } }
        row("About", "Max ${Updater.versionName(this)}") { }
    }
}
