/*
 * Builds a two-panel series screen in code: a fixed 210dp left column (back button, title, summary
 * line, scrolling season rows) and a weighted RecyclerView of episode rows on the right. onCreate
 * lays out the views, then a coroutine loads series info and every episode, picks a starting
 * season from saved progress and calls buildSeasons. buildSeasons rebuilds the season rows and
 * hands that season's episodes to the adapter. Each bound row shows title, duration and progress,
 * and clicking it loads the shared Queue and opens PlayerActivity.
 */
package com.elneren.cast

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import kotlinx.coroutines.launch

import org.json.JSONObject

/** Two-panel series screen: season list left, episodes right (thumb + meta + duration). */
class EpisodesActivity : BaseActivity() {

    /**
     * Parsed from the "item" extra at the start of onCreate; a missing extra parses as an empty
     * JSON object rather than failing.
     */
    private lateinit var item: Item
    /**
     * Holds the episodes of all seasons; the adapter only ever receives the slice whose season
     * equals the season field.
     */
    private var eps: List<Episode> = emptyList()
    private var info = Info()
    /**
     * Stays 1 until loading finishes; after that it always names a season present in eps unless
     * eps is empty.
     */
    private var season = 1

    private lateinit var seasonBox: LinearLayout
    private lateinit var rv: RecyclerView
    private lateinit var epAd: Adapter<Episode>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        item = Item.fromJson(JSONObject(intent.getStringExtra("item") ?: "{}"))

        val root = FrameLayout(this)
        root.addView(BgView(this), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }

        // LEFT: seasons
        val left = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(this@EpisodesActivity, 12), dp(this@EpisodesActivity, 10), dp(this@EpisodesActivity, 8), 0)
        }
        val back = ImageView(this).apply {
            setImageResource(R.drawable.ic_back); isFocusable = true; isClickable = true
            setOnClickListener { finish() }
        }
        left.addView(back, LinearLayout.LayoutParams(dp(this@EpisodesActivity, 26), dp(this@EpisodesActivity, 26)))

        val title = tv(item.name, 12f, Color.WHITE, true).apply {
            setPadding(dp(this@EpisodesActivity, 6), dp(this@EpisodesActivity, 14), 0, 0)
        }
        left.addView(title)
        val sub = tv("", 8f, Color.LTGRAY).apply {
            setPadding(dp(this@EpisodesActivity, 6), dp(this@EpisodesActivity, 2), 0, dp(this@EpisodesActivity, 18))
        }
        left.addView(sub)
        seasonBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val slScroll = ScrollView(this).apply { addView(seasonBox) }
        left.addView(slScroll)

        row.addView(left, LinearLayout.LayoutParams(dp(this@EpisodesActivity, 210), ViewGroup.LayoutParams.MATCH_PARENT))

        // RIGHT: episodes
        rv = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@EpisodesActivity)
            setPadding(dp(this@EpisodesActivity, 8), dp(this@EpisodesActivity, 10), dp(this@EpisodesActivity, 12), dp(this@EpisodesActivity, 10))
            clipToPadding = false
        }
        epAd = Adapter(emptyList(), { epRow() }, { v, e, _ -> bindEp(v, e) })
        rv.adapter = epAd
        row.addView(rv, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        root.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setContentView(root)

        lifecycleScope.launch {
            try {
                val (i, all) = Api.seriesInfo(item.id)
                info = i; eps = all
                // The first episode's season is the default when no saved progress points
                // elsewhere.
                season = eps.firstOrNull()?.season ?: 1
                // Example: year "2019" with episodes in seasons 1 and 2 gives "2019  •  2
                // Seasons"; a blank year is dropped by the filter.
                sub.text = listOf(i.year, (all.map { it.season }.distinct().size).toString() + " " + L("Seasons"))
                    .filter { it.isNotBlank() }.joinToString("  •  ")

                // resume episode
                val last = Store.prog("series:" + item.id)?.let { lp ->
                    all.indexOfFirst { it.id == lp.epId }.let { idx ->
                        if (idx >= 0) {
                            // When the saved episode is marked done and another follows it in the
                            // flat list, the next one is chosen, which may open the following
                            // season.
                            if (lp.done && idx + 1 < all.size) all[idx + 1] else all[idx]
                        } else null
                    }
                }
                // Set before buildSeasons so the matching row is marked selected and the adapter
                // gets that season's episodes.
                if (last != null) season = last.season

                buildSeasons()
                last?.let {
                    val episodes = eps.filter { e -> e.season == season }
                    // The index is taken over the same filtered list the adapter was given, so it
                    // matches adapter positions.
                    val pos = episodes.indexOfFirst { e -> e.id == it.id }
                    if (pos >= 0) {
                        rv.scrollToPosition(pos)
                        // post waits until the list has laid out; before that the view holder for
                        // pos does not exist and focus would be lost.
                        rv.post { rv.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus() }
                    }
                }
            } catch (e: Exception) {
                // Any failure during loading leaves both panels empty and only shows this toast.
                Toast.makeText(this@EpisodesActivity, L("Connection error"), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Rebinding every row refreshes the progress labels, which are read from Store during binding
     * and may have changed while away.
     */
    override fun onResume() { super.onResume(); if (::epAd.isInitialized) epAd.notifyDataSetChanged() }

    private fun buildSeasons() {
        // Runs again on every season click, so old rows are cleared before they are rebuilt with
        // fresh selection state.
        seasonBox.removeAllViews()
        val seasons = eps.map { it.season }.distinct()
        seasons.forEach { s ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(this@EpisodesActivity, 12), dp(this@EpisodesActivity, 8), dp(this@EpisodesActivity, 12), dp(this@EpisodesActivity, 8))
                isFocusable = true; isClickable = true
                background = states(
                    shape(Col.LAV, 16),
                    shape(0, 16),
                    shape(Col.SEL, 16)
                )
                isSelected = (s == season)
            }
            val ttl = tv(L("Season") + " " + s, 9f, Color.WHITE, true)
            val cnt = tv(eps.count { it.season == s }.toString() + " " + L("Episodes"), 7f, Color.LTGRAY)
            row.addView(ttl, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(cnt)
            // Text is darkened only while a row has focus, for contrast against its focused
            // background.
            row.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                ttl.setTextColor(if (hasFocus) Col.DARK else Color.WHITE)
                cnt.setTextColor(if (hasFocus) Col.DARK else Color.LTGRAY)
            }
            // A click replaces the whole season list and the episode list in one pass.
            row.setOnClickListener { season = s; buildSeasons() }
            seasonBox.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(this@EpisodesActivity, 6) })
        }
        epAd.set(eps.filter { it.season == season })
    }

    private fun epRow(): View {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(dp(this@EpisodesActivity, 6), dp(this@EpisodesActivity, 5), dp(this@EpisodesActivity, 6), dp(this@EpisodesActivity, 5))
            isFocusable = true; isClickable = true
            background = states(
                shape(0x44FFFFFF, 8, 2, Color.WHITE),
                shape(0, 8)
            )
        }
        row.addView(ImageView(this).apply {
            // bindEp finds these views by tag, so the tags here and there must stay identical.
            scaleType = ImageView.ScaleType.CENTER_CROP; tag = "img"
            background = GradientHolder.poster()
        }, LinearLayout.LayoutParams(dp(this,150), dp(this,84)))
        val meta = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(this@EpisodesActivity,12), 0, 0, 0) }
        meta.addView(tv("", 9f, Color.WHITE, true).apply { tag = "t" })
        meta.addView(tv("", 8f, Color.LTGRAY).apply { tag = "d" })
        meta.addView(tv("", 8f, Col.ORANGE, true).apply { tag = "p" })
        row.addView(meta, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return row
    }

    private fun bindEp(v: View, e: Episode) {
        v.findViewWithTag<TextView>("t").text = e.title
        v.findViewWithTag<TextView>("d").text = if (e.duration.isNotBlank()) "(" + e.duration + ")" else ""
        // Per-episode progress uses the "ep:" key, separate from the "series:" key that chooses
        // where to resume.
        val p = Store.prog("ep:" + e.id)
        v.findViewWithTag<TextView>("p").text = when {
            p == null -> ""
            p.done -> L("Watched")
            // Only positions beyond 10 seconds are shown; a done flag takes priority, and anything
            // else gives an empty label.
            p.pos > 10_000L -> L("Stopped at") + " " + fmtMs(p.pos) + " / " + fmtMs(p.dur)
            else -> ""
        }
        val iv = v.findViewWithTag<ImageView>("img")
        // Falls back in turn to the episode image, series backdrop, cover, then the item icon.
        val img = e.image.ifBlank { info.backdrop.ifBlank { info.cover.ifBlank { item.icon } } }
        // Clearing the request and the drawable keeps a recycled row from showing the previous
        // episode's image; the gradient background stays visible.
        if (img.isNotBlank()) Glide.with(iv).load(img).into(iv) else { Glide.with(iv).clear(iv); iv.setImageDrawable(null) }
        // The progress captured at bind time is what playback uses; the rebind in onResume keeps
        // it current.
        v.setOnClickListener { playEpisode(p, e) }
    }

    private fun playEpisode(p: Prog?, e: Episode) {
        // The Queue gets every episode across seasons, with the index pointing at the clicked one,
        // or 0 if it is missing.
        val items = Api.epItems(eps)
        Queue.items = items
        val idx = items.indexOfFirst { it.id == e.id }
        Queue.index = if (idx >= 0) idx else 0
        Queue.title = item.name; Queue.age = info.age; Queue.series = item
        // Playback resumes from the saved position only when that progress is flagged resumable;
        // otherwise it starts at zero.
        Queue.startMs = if (p != null && p.resumable) p.pos else 0L
        Store.addHistory(item)
        startActivity(Intent(this, PlayerActivity::class.java))
    }
}
