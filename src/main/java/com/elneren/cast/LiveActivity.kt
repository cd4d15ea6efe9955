/*
 * Builds a three-column live TV screen: a category list, a channel list, and a preview player with
 * a favorite button. Categories load first, then the full live item list loads in a second
 * coroutine; a category tap that needs that list before it arrives is parked in pending and
 * replayed. Choosing a row fills shown through show(), which sorts the list and rebinds both
 * adapters. A first tap on a channel previews it, and a second tap on the same channel hands the
 * queue, and the running player unless the engine is "vlc", to PlayerActivity through Handoff. The
 * player is created in onStart and released in onStop.
 */
package com.elneren.cast

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

class LiveActivity : BaseActivity() {
    private var player: ExoPlayer? = null
    private lateinit var pv: PlayerView
    private lateinit var chRv: RecyclerView
    private lateinit var chAd: Adapter<Item>
    private lateinit var catAd: Adapter<Row>
    private lateinit var favBtn: TextView
    /**
     * Read from the intent extra in onCreate; when true, only categories whose names match sportRe
     * are listed.
     */
    private var sport = false
    private var all = emptyList<Item>()
    /**
     * The sorted list bound to chAd; channel indexes in click handlers and the playback queue both
     * refer to it.
     */
    private var shown = emptyList<Item>()
    private val rows = ArrayList<Row>()
    /**
     * Index into rows of the highlighted row, or -1 for none.
     */
    private var catSel = -1
    /**
     * Becomes true once all has loaded; search and catch up depend on it.
     */
    private var ready = false
    /**
     * Row index tapped before ready, or -1 when nothing is waiting.
     */
    private var pending = -1
    /**
     * Channel being previewed, matched by key; a tap on the same key opens the full player.
     */
    private var cur: Item? = null
    /**
     * Index of the chosen option in sortDialog (0 Default, 1 A-Z, 2 Z-A), passed to sortItems.
     */
    private var sortMode = 0
    /**
     * Matched with containsMatchIn, so any substring counts, for example "f1" inside a longer
     * name, in either letter case.
     */
    private val sportRe = Regex("sport|bein|ssc|dazn|espn|match|football|soccer|nba|ufc|f1|tennis|golf|رياض|كاس|كأس|دوري|مباري|كورة", RegexOption.IGNORE_CASE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sport = intent.getBooleanExtra("sport", false)
        val (accent, glow) = headerColors(if (sport) "sport" else "live")
        val root = FrameLayout(this); root.addView(BgView(this), MATCH_PARENT, MATCH_PARENT)
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(Header(this, if (sport) "SPORT" else "LIVE TV", accent, glow) { finish() }.apply {
            add(pill("Sort", R.drawable.ic_sort) { sortDialog() })
        }, MATCH_PARENT, dp(40))

        val body = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // categories
        catAd = Adapter(rows, { catRow().apply { layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT) } }, { v, r, i ->
            val t = v as TextView; t.text = L(r.title); bindCat(t, r.icon, i == catSel)
            v.setOnClickListener { selectCat(i) }
        })
        body.addView(RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@LiveActivity)
            setPadding(dp(8), dp(8), dp(4), dp(8)); clipToPadding = false
            adapter = catAd
        }, LinearLayout.LayoutParams(dp(150), MATCH_PARENT))
        // channels
        chRv = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@LiveActivity)
            setPadding(dp(4), dp(8), dp(4), dp(8)); clipToPadding = false
        }
        chAd = Adapter(shown, { chRow() }, { v, ch, i ->
            val r = v as LinearLayout; val num = r.getChildAt(0) as TextView
            // Shows the 1-based position zero-padded to three digits, so index 4 becomes "005".
            num.text = "%03d".format(i + 1)
            (r.getChildAt(1) as TextView).text = ch.name
            // Compares keys, so the highlight follows the channel even after the list is rebuilt.
            r.isSelected = cur?.key == ch.key
            r.getChildAt(2).visibility = if (r.isSelected) View.VISIBLE else View.GONE
            r.setOnClickListener { onChannel(ch, i) }
        })
        chRv.adapter = chAd
        body.addView(chRv, LinearLayout.LayoutParams(dp(225), MATCH_PARENT))
        // preview + favorite
        val right = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(4), dp(8), dp(8), 0) }
        pv = PlayerView(this).apply { useController = false }
        // Preview width is the screen width minus both list columns and 16dp of padding; the
        // height keeps 16:9, so a width of 800px gives 450px.
        val w = resources.displayMetrics.widthPixels - dp(150) - dp(225) - dp(16)
        right.addView(pv, LinearLayout.LayoutParams(w, w * 9 / 16))
        favBtn = pill("Add to My List", R.drawable.ic_star) { toggleFav() }
        right.addView(favBtn, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(10); gravity = Gravity.END })
        body.addView(right, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        col.addView(body, MATCH_PARENT, MATCH_PARENT)
        // load runs last because it fills catAd, which must exist by then.
        root.addView(col, MATCH_PARENT, MATCH_PARENT); setContentView(root); load()
    }

    private fun chRow(): View {
        val ctx = this
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(6), dp(6), dp(8), dp(6)); layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            isFocusable = true; isClickable = true
            background = states(ctx.shape(Color.parseColor("#5A68C8"), 18), ctx.shape(0, 18), ctx.shape(Col.SEL, 18))
        }
        row.addView(tv(ctx, "001", 8f, Color.WHITE, true).apply {
            setPadding(dp(6), dp(2), dp(6), dp(2)); background = ctx.shape(Color.parseColor("#7A86DA"), 10)
        })
        row.addView(tv(ctx, "", 11.5f, Color.WHITE, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setPadding(dp(8), 0, 0, 0) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        row.addView(ImageView(ctx).apply { setImageResource(R.drawable.ic_chevron) }, LinearLayout.LayoutParams(dp(14), dp(14)))
        return row
    }

    private fun load() = lifecycleScope.launch {
        try {
            val cats0 = Api.cats("live")
            val hidden = Store.strSet("hidden_live"); val pinned = Store.strSet("pinned_live")
            // Hidden categories are dropped before the sport filter; stable sorting on a boolean
            // then puts pinned ones first while keeping the API order inside each group.
            var cats = cats0.filter { !hidden.contains(it.id) }
            if (sport) cats = cats.filter { sportRe.containsMatchIn(it.name) }
            cats = cats.sortedByDescending { pinned.contains(it.id) }
            rows.clear()
            // Four fixed rows lead the list, so real categories start at index 4; special drives
            // selectCat, and only category rows carry a cat.
            rows.add(Row("Search", R.drawable.ic_search, null, "search"))
            rows.add(Row("Favorites", R.drawable.ic_star, null, "fav"))
            rows.add(Row("History", R.drawable.ic_history, null, "hist"))
            rows.add(Row("Catch Up", R.drawable.ic_history, null, "catch"))
            cats.forEach { rows.add(Row(it.name, 0, it, "")) }
            catAd.set(rows)
            // Starts only after categories succeed, so if they fail ready stays false.
            loadAll()
        } catch (e: Exception) { Toast.makeText(this@LiveActivity, L("Connection error"), Toast.LENGTH_LONG).show() }
    }

    private fun loadAll() = lifecycleScope.launch {
        try {
            all = Api.items("live"); ready = true
            // pending is cleared before selectCat so the replay cannot park itself again; it is
            // replayed only while Catch Up is still the selected row.
            if (pending >= 0) { val p = pending; pending = -1; if (catSel == p) selectCat(p) }
        } catch (_: Exception) { pending = -1; Toast.makeText(this@LiveActivity, L("Connection error"), Toast.LENGTH_LONG).show() }
    }

    private fun selectCat(i: Int) {
        val r = rows[i]
        when (r.special) {
            "search" -> {
                // Search is refused rather than parked while loading; an empty query leaves the
                // selection unchanged.
                if (!ready) { Toast.makeText(this, L("Loading..."), Toast.LENGTH_SHORT).show(); return }
                askText("Search") { q ->
                    if (q.isNotEmpty()) {
                        catSel = i
                        // Both the name and the query go through normSearch, and at most 500 hits
                        // are kept.
                        val hits = all.filter { normSearch(it.name).contains(normSearch(q)) }.take(500)
                        show(hits)
                    }
                }
                return
            }
            "fav" -> { catSel = i; show(Store.favs("live")); return }
            "hist" -> { catSel = i; show(Store.history("live")); return }
            "catch" -> {
                // Catch up tapped while loading is highlighted and parked, then replayed by
                // loadAll.
                if (!ready) { pending = i; catSel = i; catAd.notifyDataSetChanged(); Toast.makeText(this, L("Loading..."), Toast.LENGTH_SHORT).show(); return }
                catSel = i; show(all.filter { it.arch }); return
            }
        }
        // Category: highlight it and fetch its channels.
        catSel = i
        catAd.notifyDataSetChanged()
        lifecycleScope.launch {
            try {
                // Rows without a special value are category rows, which always carry cat.
                val items = Api.itemsByCat("live", r.cat!!.id)
                // Drops the result if the user picked another row while the request was running.
                if (catSel == i) show(items)
            } catch (_: Exception) { if (catSel == i) Toast.makeText(this@LiveActivity, L("Connection error"), Toast.LENGTH_LONG).show() }
        }
    }

    fun show(l: List<Item>) {
        // Every new list is sorted with the current mode; catAd is refreshed so the catSel
        // highlight is shown.
        shown = sortItems(l, sortMode); chAd.set(shown); catAd.notifyDataSetChanged()
        // Move focus to the first channel.
        chRv.post { chRv.getChildAt(0)?.requestFocus() }
    }

    private fun onChannel(item: Item, i: Int) {
        if (cur?.key == item.key) {                  // second click: open the TV player
            // The queue gets the whole shown list and this index so the player can step to
            // neighbouring channels.
            Queue.items = shown; Queue.index = i; Queue.title = ""; Queue.age = ""
            Queue.series = null; Queue.startMs = 0
            Store.addHistory(item)
            Handoff.release()
            val p = player
            // Detaching and nulling the player moves ownership to Handoff, so onStop will not
            // release it; with "vlc" the preview player stays here and is released in onStop.
            if (p != null && Store.engine != "vlc") { pv.player = null; player = null; Handoff.player = p; Handoff.itemId = item.id }
            startActivity(Intent(this, PlayerActivity::class.java))
            return
        }
        cur = item
        // Does nothing if no player exists yet.
        player?.playUrl(Api.liveUrl(item.id))
        chAd.notifyDataSetChanged(); updateFav()
    }

    /**
     * Does nothing until a channel has been previewed.
     */
    private fun updateFav() { val c = cur ?: return; favBtn.text = L(if (Store.isFav(c)) "Remove from My List" else "Add to My List") }
    private fun toggleFav() { val c = cur ?: return; Store.toggleFav(c); updateFav() }

    private fun sortDialog() {
        val opts = arrayOf("Default", "A-Z", "Z-A")
        // The chosen index becomes sortMode and re-sorts only the list already shown.
        AlertDialog.Builder(this).setTitle(L("Sort")).setItems(Array(opts.size) { L(opts[it]) }) { _, t ->
            sortMode = t; shown = sortItems(shown, t); chAd.set(shown)
        }.show()
    }

    override fun onStart() { super.onStart()
        // A fresh player is made on every start, and the previewed channel, if any, resumes on it.
        Handoff.release()
        player = newPlayer(this).also { pv.player = it }
        cur?.let { c -> player?.playUrl(Api.liveUrl(c.id)) }
    }
    /**
     * The view is detached before the player is released and cleared.
     */
    override fun onStop() { super.onStop(); pv.player = null; player?.release(); player = null }
}
