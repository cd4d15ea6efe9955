/*
 * Draws the home screen: a title with a clock, an account expiry pill, four tiles that open the
 * live, movie, series and sport screens, and a row of action pills. A self-rescheduling Runnable
 * on the main-looper Handler rewrites the date and time while the activity is resumed. On creation
 * it starts Prefetch and the update check, shows any known account expiry at once, and replaces it
 * when Api.refreshAccount returns an account. reloadData repeats the prefetch and the refresh
 * after clearing disk data.
 */
package com.elneren.cast

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class HomeActivity : BaseActivity() {
    private lateinit var date: TextView
    private lateinit var time: TextView
    private lateinit var expTv: TextView
    /**
     * Main-looper handler, so tick runs on the UI thread and may write to the views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            val now = Date()
            // force English (Latin) digits + Latin clock even in Arabic mode
            date.text = SimpleDateFormat(
                "EEEE dd MMM yyyy",
                if (Store.isAr) Locale.forLanguageTag("ar-u-nu-latn") else Locale.ENGLISH
            ).format(now)
            // HH gives 24-hour time such as 09:05 or 21:40, with ASCII digits from Locale.ENGLISH.
            time.text = SimpleDateFormat("HH:mm", Locale.ENGLISH).format(now)
            // With a 15-second delay the minute shown can lag the real clock by up to 15 seconds.
            handler.postDelayed(this, 15000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        // MATCH width and height, so the background fills the root and sits under every later
        // child.
        root.addView(BgView(this), MATCH, MATCH)

        // title + date + time, top-left
        date = tv("", 10f, Color.WHITE, bold = true)
        time = tv("", 15f)
        val tbox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(this@HomeActivity, 20), dp(this@HomeActivity, 14), 0, 0)
            addView(tv("MAX", 24f, Col.ORANGE, bold = true))
            addView(date)
            addView(time)
        }
        root.addView(tbox, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))

        // subscription expiry pill, top-right corner
        expTv = tv("", 10f, Color.WHITE, bold = true).apply {
            setPadding(dp(this@HomeActivity, 12), dp(this@HomeActivity, 6),
                dp(this@HomeActivity, 12), dp(this@HomeActivity, 6))
            background = shape(Color.parseColor("#55000000"), 14)
        }
        root.addView(expTv, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
            setMargins(0, dp(this@HomeActivity, 18), dp(this@HomeActivity, 24), 0)
        })

        // center mosaic
        val mosaic = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        // Tile size is capped by a fraction of the screen height.
        val screenH = resources.displayMetrics.heightPixels
        // Example: if dp(this, 130) is 260 px on a 540 px tall screen, 44% of the height is 237,
        // so tileH becomes 237.
        val tileH = dp(this, 130).coerceAtMost((screenH * 0.44f).toInt())
        // Width keeps the 118:130 ratio of the capped height: tileH 237 gives 27966 / 130 = 215 by
        // integer division, never more than dp(this, 118).
        val tileW = dp(this, 118).coerceAtMost(tileH * 118 / 130)

        // Local builder: it makes a focusable gradient tile with an icon and a label, adds it to
        // mosaic with 7dp side margins and returns it, so tiles appear in call order.
        fun tile(label: String, icon: Int, c1: Int, c2: Int, dir: GradientDrawable.Orientation, act: () -> Unit): View {
            val v = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                // Both drawables share the colours and corner radius, so the two states differ
                // only by the white border.
                background = states(
                    GradientDrawable(dir, intArrayOf(c1, c2)).apply {
                        cornerRadius = dp(context, 16).toFloat()
                        setStroke(dp(context, 3), Color.WHITE)
                    },
                    GradientDrawable(dir, intArrayOf(c1, c2)).apply { cornerRadius = dp(context, 16).toFloat() }
                )
                val ic = ImageView(context).apply { setImageResource(icon) }
                addView(ic, LinearLayout.LayoutParams(dp(context, 44), dp(context, 44)))
                addView(tv(label, 13f, Color.WHITE, bold = true).apply {
                    gravity = Gravity.CENTER; setPadding(0, dp(context, 6), 0, 0)
                }, LinearLayout.LayoutParams(MATCH, WRAP))
                isFocusable = true; isClickable = true
                setOnClickListener { act() }
                scaleOnFocus(1.1f)
            }
            val lp = LinearLayout.LayoutParams(tileW, tileH).apply {
                setMargins(dp(this@HomeActivity, 7), 0, dp(this@HomeActivity, 7), 0)
            }
            mosaic.addView(v, lp)
            return v
        }
        val first = tile("LIVE TV", R.drawable.ic_tv, Col.LIVE1, Col.LIVE2, GradientDrawable.Orientation.BL_TR) {
            startActivity(Intent(this, LiveActivity::class.java))
        }
        tile("MOVIES", R.drawable.ic_movie, Col.MOV1, Col.MOV2, GradientDrawable.Orientation.BL_TR) {
            // MOVIES and SERIES both open BrowseActivity and differ only in the type extra.
            startActivity(Intent(this, BrowseActivity::class.java).putExtra("type", "movie"))
        }
        tile("SERIES", R.drawable.ic_film, Col.SER2, Col.SER1, GradientDrawable.Orientation.TL_BR) {
            startActivity(Intent(this, BrowseActivity::class.java).putExtra("type", "series"))
        }
        tile("SPORT", R.drawable.ic_soccer, Col.SPO1, Col.SPO2, GradientDrawable.Orientation.LEFT_RIGHT) {
            startActivity(Intent(this, SportActivity::class.java))
        }

        root.addView(mosaic, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
            // With centre gravity, the bottom margin shifts the mosaic 10dp up from true centre.
            bottomMargin = dp(this@HomeActivity, 10)
        })

        // bottom pill cluster
        val pills = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        // Every pill, the first included, gets an 8dp left margin.
        fun addPill(v: View) { pills.addView(v, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            leftMargin = dp(this@HomeActivity, 8) }) }
        addPill(pill("Playlists", R.drawable.ic_list) { startActivity(Intent(this, PlaylistsActivity::class.java)) })
        addPill(pill("Reload", R.drawable.ic_history) { reloadData() })
        addPill(pill("Settings", R.drawable.ic_settings) { startActivity(Intent(this, SettingsActivity::class.java)) })
        addPill(pill("Exit", R.drawable.ic_exit) { finishAffinity() })
        root.addView(pills, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply {
            setMargins(0, 0, dp(this@HomeActivity, 24), dp(this@HomeActivity, 20))
        })

        setContentView(root)
        Prefetch.start(this)
        // update check
        Updater.check(this)
        // show the known expiry at once, then refresh it from the API in background
        Api.account?.let { showExpiry(it) }
        // The refresh runs in lifecycleScope and is cancelled if the activity is destroyed; a null
        // result leaves the expiry already shown.
        lifecycleScope.launch {
            val fresh = Api.refreshAccount()
            if (fresh != null) showExpiry(fresh)
        }
        // Posting defers requestFocus until the view is attached, so focus starts on the LIVE TV
        // tile.
        first.post { first.requestFocus() }
    }

    /** Shows the account's expiry text in its color. */
    private fun showExpiry(a: Account) {
        val (text, color) = expiryLine(a)
        expTv.text = text
        expTv.setTextColor(color)
    }

    /** Clears cached data, restarts prefetching and refreshes the account. */
    private fun reloadData() {
        Api.clearDisk()
        Prefetch.start(this)
        lifecycleScope.launch {
            val fresh = Api.refreshAccount()
            if (fresh != null) showExpiry(fresh)
        }
        // The toast shows at once, before the account refresh finishes.
        Toast.makeText(this, L("Reloaded"), Toast.LENGTH_SHORT).show()
    }

    /**
     * Posting tick on resume fills the clock immediately rather than after a 15-second wait;
     * onPause removes the pending tick so updates stop while hidden.
     */
    override fun onResume() { super.onResume(); handler.post(tick) }
    override fun onPause() { super.onPause(); handler.removeCallbacks(tick) }
}
