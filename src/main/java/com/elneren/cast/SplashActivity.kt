/*
 * Shows a splash screen with an animated welcome label, displays any saved crash text once, then
 * logs in with the current playlist and opens the home or playlists screen. A main-looper handler
 * animates the dots while a lifecycle coroutine does the login, and go() finishes the splash so it
 * leaves the back stack.
 */
package com.elneren.cast

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : BaseActivity() {
    private lateinit var label: TextView
    private val handler = Handler(Looper.getMainLooper())
    private var dots = 0
    private var crashDlg: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx: Context = this
        val root = FrameLayout(ctx)
        root.addView(BgView(ctx), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        label = tv(ctx, "Welcome to Max", 20f, Color.WHITE, true).apply { gravity = Gravity.CENTER }
        root.addView(label, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))
        setContentView(root)

        // показать последний краш (если был) до старта
        val crash = getSharedPreferences("max", MODE_PRIVATE).getString("crash", null)
        // The key is removed before the dialog is built, so each saved crash report is shown only
        // once.
        if (crash != null) {
            getSharedPreferences("max", MODE_PRIVATE).edit().remove("crash").apply()
            val tvc = TextView(ctx).apply {
                text = crash; textSize = 9f; setTextIsSelectable(true)
                setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 8))
            }
            val sv = ScrollView(ctx).apply { addView(tvc) }
            crashDlg = AlertDialog.Builder(ctx)
                .setTitle(L("Last crash - send a screenshot"))
                .setView(sv).setPositiveButton(L("OK"), null).show()
        }

        // бегущие точки
        handler.post(object : Runnable {
            override fun run() {
                // Counts 1, 2, 3, 0 and repeats, so the label shows between zero and three
                // bullets.
                dots = (dots + 1) % 4
                label.text = L("Welcome to Max") + "\n" + "\u2022".repeat(dots)
                // Reposts itself every 350 ms, so the loop runs until onDestroy clears the
                // handler.
                handler.postDelayed(this, 350)
            }
        })

        lifecycleScope.launch {
            // getOrNull returns null when there are no playlists or the current index is out of
            // range, and that case opens the playlists screen.
            val pl = Store.playlists().getOrNull(Store.current)
            if (pl == null) { go(PlaylistsActivity::class.java); return@launch }
            Api.user = pl.user; Api.pass = pl.pass; Api.clear(); Api.resolveHost()
            val ok = Api.login(pl.user, pl.pass)
            // Waits 600 ms after login returns before leaving the splash.
            delay(600)
            if (ok) go(HomeActivity::class.java)
            else { Toast.makeText(this@SplashActivity, L("Login failed"), Toast.LENGTH_LONG).show(); go(PlaylistsActivity::class.java) }
        }
    }

    // While the crash report is open, the splash waits for it to be closed before it leaves.
    private fun go(c: Class<*>) {
        crashDlg?.takeIf { it.isShowing }?.let { it.setOnDismissListener { go(c) }; return }
        startActivity(Intent(this, c)); finish()
    }

    /**
     * Drops the pending dot runnable so it stops updating the label after the activity is
     * destroyed.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy() }
}
