package com.elneren.cast

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Shows one movie or series from the JSON in the "item" extra. It builds the screen in code, fills
 * genre, plot and artwork when the info request returns, and labels Play from saved progress.
 * Playing fills the shared Queue and opens PlayerActivity.
 */
class DetailActivity : BaseActivity() {

    private lateinit var item: Item
    /**
     * Starts empty, so trailer() and play() can read it before the info request returns, or if it
     * fails.
     */
    private var info: Info = Info()
    /**
     * Filled only for series, by the info request in onCreate or later by play(); stays empty for
     * movies.
     */
    private var eps: List<Episode> = emptyList()
    private lateinit var playBtn: TextView
    private lateinit var listBtn: TextView
    private lateinit var overBtn: TextView
    private lateinit var progTv: TextView
    private lateinit var ageTv: TextView
    private lateinit var plot: TextView
    private lateinit var meta: TextView
    private lateinit var bg: ImageView
    /**
     * Reads item, so it is only valid after onCreate has assigned it.
     */
    private val isSeries get() = item.type == "series"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to an empty JSON object, so Item.fromJson always gets an
        // object rather than null.
        item = Item.fromJson(JSONObject(intent.getStringExtra("item") ?: "{}"))
        val (accent, glow) = headerColors(item.type)
        val root = FrameLayout(this)
        // Layers stack in the order they are added: background view, artwork, then a left-to-right
        // gradient that fades to transparent so the text column stays readable over the image.
        root.addView(BgView(this), MATCH, MATCH)
        bg = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        root.addView(bg, FrameLayout.LayoutParams(MATCH, MATCH))
        root.addView(View(this).apply { background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(Color.parseColor("#F2050714"), Color.parseColor("#99050714"), Color.TRANSPARENT)) },
            FrameLayout.LayoutParams(MATCH, MATCH))

        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(Header(this, if (isSeries) "SERIES" else "MOVIES", accent, glow) { finish() }, MATCH, dp(40))

        val panel = LinearLayout(this); panel.orientation = LinearLayout.VERTICAL
        panel.setPadding(dp(24), dp(20), dp(10), 0)
        meta = tv("", 9f, Color.WHITE, true)
        panel.addView(meta)
        panel.addView(tv(item.name, 18f, Color.WHITE, true).apply { setPadding(0, dp(6), 0, dp(6)) })
        ageTv = tv("", 7f, Color.parseColor("#FFB4A0"), true).apply {
            setPadding(dp(10), dp(3), dp(10), dp(3)); background = shape(Color.parseColor("#775F6AA8"), 12)
            visibility = View.GONE
        }
        panel.addView(ageTv)
        progTv = tv("", 9f, Col.ORANGE, true).apply { setPadding(0, dp(8), 0, 0); visibility = View.GONE }
        panel.addView(progTv)
        plot = tv("", 8f, Color.WHITE).apply {
            maxLines = 5; ellipsize = android.text.TextUtils.TruncateAt.END
            setPadding(0, dp(8), 0, dp(16))
        }
        panel.addView(plot)

        // playBtn and overBtn must exist before refreshResume runs, because showResume writes to
        // both.
        playBtn = btn(panel, "Play", R.drawable.ic_play) { play(false) }
        overBtn = btn(panel, "Start over", R.drawable.ic_history) { play(true) }.apply { visibility = View.GONE }
        // Button order depends on the type: series show Episodes then My List, movies show My List
        // then Trailer. listBtn is assigned on both branches, so updateFav can always use it.
        if (isSeries) {
            btn(panel, "Episodes", R.drawable.ic_grid) {
                startActivity(Intent(this, EpisodesActivity::class.java).putExtra("item", item.toJson().toString()))
            }
            listBtn = btn(panel, "Add to My List", R.drawable.ic_add) { toggleFav() }
        } else {
            listBtn = btn(panel, "Add to My List", R.drawable.ic_add) { toggleFav() }
            btn(panel, "Trailer", R.drawable.ic_film) { trailer() }
        }
        col.addView(panel, LinearLayout.LayoutParams(dp(420), MATCH))
        root.addView(col, MATCH, MATCH)
        setContentView(root)

        // For a series this runs while eps is still empty, so a finished episode shows plain Play
        // until refreshResume runs again after the info request.
        updateFav(); refreshResume()
        playBtn.post { playBtn.requestFocus() }
        // Shows the item's icon at first; the info request later replaces it with the backdrop or
        // cover when one is present.
        if (item.icon.isNotBlank()) Glide.with(this).load(item.icon).into(bg)

        lifecycleScope.launch {
            try {
                if (isSeries) { val r = Api.seriesInfo(item.id); info = r.first; eps = r.second }
                else info = Api.vodInfo(item.id)
                // Blank fields are dropped so separators never double up; for example genre
                // "Drama", a blank year and duration "1h" give "Drama  ●  1h".
                meta.text = listOf(info.genre, info.year, info.duration).filter { it.isNotBlank() }.joinToString("  ●  ")
                plot.text = info.plot
                val age = ageNumber(item, info)
                if (age > 0) { ageTv.text = "${L("Some material may not be suitable for children under")} $age."; ageTv.visibility = View.VISIBLE }
                // Prefers the backdrop and falls back to the cover; if both are blank the icon
                // stays.
                val art = info.backdrop.ifBlank { info.cover }
                if (art.isNotBlank()) Glide.with(this@DetailActivity).load(art).into(bg)
                // Runs again because eps is now loaded, so the next-episode case can be resolved.
                refreshResume()
            } catch (_: Exception) {}
        }
    }

    /**
     * Gives every action button the same width and bottom gap. It returns the button so callers
     * can keep it and change its text or visibility later.
     */
    private fun btn(parent: LinearLayout, text: String, icon: Int, action: () -> Unit): TextView {
        val b = pill(text, icon, false, 11f, action)
        parent.addView(b, LinearLayout.LayoutParams(dp(240), WRAP).apply { bottomMargin = dp(6) })
        return b
    }

    /**
     * The guard skips the refresh if onCreate never built the buttons; otherwise it picks up
     * progress saved while the player was open.
     */
    override fun onResume() { super.onResume(); if (::playBtn.isInitialized) refreshResume() }

    /**
     * An empty prog hides both the progress line and Start over, so Start over appears only when
     * there is something to resume.
     */
    private fun showResume(play: String, prog: String) {
        playBtn.text = play
        if (prog.isEmpty()) { progTv.visibility = View.GONE; overBtn.visibility = View.GONE }
        else { progTv.text = prog; progTv.visibility = View.VISIBLE; overBtn.visibility = View.VISIBLE }
    }

    /**
     * Movie progress is keyed "movie:" plus the id; series progress is keyed "series:" plus the id
     * and refers to one episode through epId.
     */
    private fun refreshResume() {
        if (!isSeries) {
            val p = Store.prog("movie:${item.id}")
            if (p != null && p.resumable) showResume("${L("Resume")}  ${fmtMs(p.pos)}", "${L("Stopped at")} ${fmtMs(p.pos)} / ${fmtMs(p.dur)}")
            else showResume(L("Play"), "")
            return
        }
        val p = Store.prog("series:${item.id}")
        if (p == null) { showResume(L("Play"), ""); return }
        if (!p.done) { showResume("${L("Resume")} ${p.label}", "${L("Stopped at")} ${p.label}  -  ${fmtMs(p.pos)} / ${fmtMs(p.dur)}"); return }
        // finished episode: offer the one after it
        val i = eps.indexOfFirst { it.id == p.epId }
        val next = eps.getOrNull(i + 1)
        // The any check matters when the saved episode is not in eps: i is -1, so getOrNull(0)
        // would wrongly offer the first episode as Next. On the last episode next is null, and
        // plain Play is shown.
        if (next != null && eps.any { it.id == p.epId }) showResume("${L("Next")}: S${next.season}: E${next.num}", "${L("Finished")} ${p.label}")
        else showResume(L("Play"), "")
    }

    /**
     * Reads the text from Store instead of flipping it locally, so it always matches what
     * toggleFav stored.
     */
    private fun updateFav() { listBtn.text = L(if (Store.isFav(item)) "Remove from My List" else "Add to My List") }
    private fun toggleFav() { Store.toggleFav(item); updateFav() }

    private fun trailer() {
        if (info.trailer.isBlank()) { Toast.makeText(this, L("No trailer"), Toast.LENGTH_SHORT).show(); return }
        // A value starting with "http" is used as a full URL; any other value is treated as a
        // YouTube video id.
        val url = if (info.trailer.startsWith("http")) info.trailer else "https://www.youtube.com/watch?v=${info.trailer}"
        // If no app can handle the URL, the thrown exception becomes a toast.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        catch (e: Exception) { Toast.makeText(this, L("No app to open trailer"), Toast.LENGTH_SHORT).show() }
    }

    private fun play(fromStart: Boolean) {
        // History is recorded before branching, even if the series path later finds no episodes.
        Store.addHistory(item)
        if (!isSeries) {
            val p = Store.prog("movie:${item.id}")
            Queue.items = listOf(item); Queue.index = 0; Queue.title = ""; Queue.age = info.age; Queue.series = null
            // Starts at 0 for Start over, when there is no saved progress, or when the progress is
            // not resumable; otherwise it starts at the saved position.
            Queue.startMs = if (fromStart || p == null || !p.resumable) 0L else p.pos
            startActivity(Intent(this, PlayerActivity::class.java)); return
        }
        lifecycleScope.launch {
            try {
                // Fetches the episodes here if the request in onCreate has not finished or has
                // failed.
                if (eps.isEmpty()) eps = Api.seriesInfo(item.id).second
                if (eps.isEmpty()) { Toast.makeText(this@DetailActivity, L("No episodes"), Toast.LENGTH_SHORT).show(); return@launch }
                val p = Store.prog("series:${item.id}")
                var index = 0; var start = 0L
                // continue the saved episode, or start the next one if it was finished
                if (!fromStart && p != null) {
                    val i = eps.indexOfFirst { it.id == p.epId }
                    // Example with 6 episodes and the saved one at index 3. If it is unfinished,
                    // play index 3 from the saved position. If it is done, play index 4 from 0. If
                    // the saved episode is done and is the last one, index stays 0.
                    if (i >= 0) { if (!p.done) { index = i; start = p.pos } else if (i + 1 < eps.size) index = i + 1 }
                }
                // The whole episode list is queued, starting at index, so the player can move on
                // to later episodes.
                Queue.items = Api.epItems(eps); Queue.index = index; Queue.title = item.name; Queue.age = info.age; Queue.series = item; Queue.startMs = start
                startActivity(Intent(this@DetailActivity, PlayerActivity::class.java))
            } catch (_: Exception) { Toast.makeText(this@DetailActivity, L("Connection error"), Toast.LENGTH_LONG).show() }
        }
    }
}
