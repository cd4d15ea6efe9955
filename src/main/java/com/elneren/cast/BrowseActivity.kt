/*
 * Builds a two-pane browser for one content type: a list of category rows on the left and a grid
 * of poster cards on the right. On creation it builds the views, then `load()` fetches the
 * categories, builds the rows and auto-selects one, and `loadAll()` fetches the full item list in
 * the background. Selecting a row fills the grid from `Store`, from the full list, or from a
 * per-category request. `catSel`, `rows` and `shown` are shared by every handler, and each row is
 * addressed only by its index into `rows`.
 */
package com.elneren.cast

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import kotlinx.coroutines.launch

class BrowseActivity : BaseActivity() {
    /**
     * Taken from the "type" extra and defaults to "movie"; it picks the header title, the API
     * calls and every `Store` key suffix.
     */
    private lateinit var type: String
    private lateinit var grid: RecyclerView
    private lateinit var gridAd: Adapter<Item>
    private lateinit var catAd: Adapter<Row>
    private lateinit var gmsg: TextView
    private val rows = ArrayList<Row>()
    private var all: List<Item> = emptyList()
    private var shown: List<Item> = emptyList()
    /**
     * Index into `rows` of the selected row, or -1 when nothing is selected; `autoSelect` acts
     * only while it is -1.
     */
    private var catSel = -1
    /**
     * Becomes true once `all` has loaded; Search and Latest depend on it.
     */
    private var ready = false
    /**
     * Row index for Latest chosen before `all` arrived, or -1; `loadAll` replays it once.
     */
    private var pending = -1
    /**
     * Index into the sort dialog's labels, passed to `sortItems` on every display.
     */
    private var sortMode = 0  // default..recent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        type = intent.getStringExtra("type") ?: "movie"
        val (hc1, hc2) = headerColors(type)

        val root = FrameLayout(this)
        root.addView(BgView(this), MATCH, MATCH)

        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Any type other than "movie" is titled SERIES; the back action finishes the activity.
        col.addView(Header(this, if (type == "movie") "MOVIES" else "SERIES", hc1, hc2) { finish() }.apply {
            add(pill("Sort", R.drawable.ic_sort) { sortDialog() })
            add(pill("Pin Category", R.drawable.ic_pin) { pinCat() })
            add(pill("Hide Category", R.drawable.ic_hide) { hideCat() })
        }, MATCH, dp(40))

        val body = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val catList = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(context)
            setPadding(dp(8), dp(8), dp(4), dp(8)); clipToPadding = false
        }
        catAd = Adapter(rows, { catRow().apply { layoutParams = RecyclerView.LayoutParams(MATCH, WRAP) } },
            { v, r, i ->
                val t = v as TextView; t.text = L(r.title)
                // The highlight is recomputed on every bind, so changing `catSel` needs a
                // `notifyDataSetChanged` to show.
                bindCat(t, r.icon, i == catSel)
                v.setOnClickListener { selectCat(i) }
            })
        catList.adapter = catAd
        body.addView(catList, LinearLayout.LayoutParams(dp(165), MATCH))

        // Four columns when `Store.k` is at least 1.4, otherwise five.
        val cols = if (Store.k >= 1.4f) 4 else 5
        // The screen width minus the category list and grid padding, split evenly. For example,
        // 1920 px with `dp(165)` + `dp(20)` at 185 px gives 1735 / 5 = 347 px per card.
        val cw = ((resources.displayMetrics.widthPixels - dp(165) - dp(20)) / cols)
        grid = RecyclerView(this).apply {
            layoutManager = GridLayoutManager(context, cols)
            setPadding(dp(6), dp(10), dp(6), dp(10)); clipToPadding = false
        }
        // `shown` is still empty here; the grid is filled later through `gridAd.set`.
        gridAd = Adapter(shown, { posterCard(cw) }, { v, mv, _ -> bindPoster(v, mv) })
        grid.adapter = gridAd
        gmsg = tv("", 11f, 0xFFCCCCCC.toInt(), true)
        body.addView(FrameLayout(this).apply {
            addView(grid, MATCH, MATCH)
            addView(gmsg, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))
        }, LinearLayout.LayoutParams(0, MATCH, 1f))
        col.addView(body, MATCH, MATCH)
        root.addView(col, MATCH, MATCH)
        setContentView(root)
        load()
    }

    /**
     * Builds one fixed-width card whose parts are found again by tag in `bindPoster`.
     */
    private fun posterCard(w: Int): View {
        val v = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(w, WRAP)
            setPadding(dp(5), dp(4), dp(5), dp(6))
        }
        val art = FrameLayout(this).apply { background = GradientHolder.poster() }
        val img = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP; tag = "img"
        }
        art.addView(img, MATCH, MATCH)
        val nf = tv("NOT FOUND", 8f, Color.WHITE, true).apply { tag = "nf"; visibility = View.GONE }
        art.addView(nf, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))
        // Art height is 3:2 of the inner width. For example, a 347 px card with `dp(10)` at 10 px
        // gives (347 - 10) * 3 / 2 = 505 px.
        v.addView(art, LinearLayout.LayoutParams(MATCH, (w - dp(10)) * 3 / 2))
        val title = tv("", 7f, Color.WHITE, false).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            tag = "title"; setPadding(0, dp(4), 0, 0)
        }
        v.addView(title)
        v.isFocusable = true; v.isClickable = true
        v.background = states(shape(Color.WHITE, radius = 8), shape(Color.TRANSPARENT, radius = 8))
        scaleOnFocus(v, 1.06f)
        return v
    }

    private fun bindPoster(v: View, mv: Item) {
        val img = v.findViewWithTag<ImageView>("img")
        val nf = v.findViewWithTag<View>("nf")
        v.findViewWithTag<TextView>("title").text = mv.name
        // Cards are recycled, so the NOT FOUND label is reset before each bind.
        nf.visibility = View.GONE
        if (mv.icon.isBlank()) {
            // Clearing cancels a request still running for the item this card showed before.
            Glide.with(img).clear(img); img.setImageDrawable(null); nf.visibility = View.VISIBLE
        } else {
            Glide.with(img).load(posterUrl(mv.icon))
                .listener(object : RequestListener<Drawable> {
                    // Returning false in both callbacks lets Glide still apply the image or error
                    // result itself.
                    override fun onLoadFailed(e: GlideException?, m: Any?, t: Target<Drawable>, f: Boolean): Boolean {
                        nf.visibility = View.VISIBLE; return false
                    }
                    override fun onResourceReady(r: Drawable, m: Any, t: Target<Drawable>?, ds: DataSource, f: Boolean): Boolean {
                        nf.visibility = View.GONE; return false
                    }
                }).into(img)
        }
        v.setOnClickListener {
            // The item travels to the detail screen as a JSON string in the "item" extra.
            startActivity(Intent(this, DetailActivity::class.java).putExtra("item", mv.toJson().toString()))
        }
    }

    /** Categories load first and a row is selected right away. The full items list then loads in the background; Latest and search wait for it. */
    private fun load() {
        lifecycleScope.launch {
            try {
                // A failure here skips both `buildRows` and `loadAll`, so the screen keeps no
                // rows.
                cats = Api.cats(type)
                buildRows()
                // The full list runs in its own coroutine, so its failure never reaches this
                // catch.
                loadAll()
            } catch (e: Exception) {
                gmsg.text = ""
                Toast.makeText(this@BrowseActivity, L("Connection error"), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun loadAll() {
        lifecycleScope.launch {
            try {
                all = Api.items(type)
                ready = true
                // `pending` is cleared before the call, so the replay happens only once, and only
                // while Latest is still the selected row.
                if (pending >= 0) { val p = pending; pending = -1; if (catSel == p) selectCat(p, false) }
            } catch (e: Exception) {
                // Latest and search stay unavailable; a Latest waiting for the list stops loading.
                if (pending >= 0) { pending = -1; gmsg.text = ""; Toast.makeText(this@BrowseActivity, L("Connection error"), Toast.LENGTH_LONG).show() }
            }
        }
    }

    private var cats: List<Cat> = emptyList()

    private fun buildRows() {
        val hidden = Store.strSet("hidden_$type")
        val pinned = Store.strSet("pinned_$type")
        // Hidden ids drop out entirely, while pinned ids only change the order.
        val visible = cats.filter { it.id !in hidden }
        // A descending Boolean sort puts true (pinned) before false.
        val ordered = visible.sortedByDescending { it.id in pinned }  // stable: pinned first
        rows.clear()
        rows += Row("Search", R.drawable.ic_search, null, "search")
        rows += Row("Favorites", R.drawable.ic_star, null, "fav")
        rows += Row("History", R.drawable.ic_history, null, "hist")
        rows += Row("Continue", R.drawable.ic_play, null, "cont")
        rows += Row("Latest", R.drawable.ic_dot, null, "latest")
        // Five fixed rows always come first, so the first category row is at index 5.
        ordered.forEach { rows += Row(it.name, 0, it, "") }
        catAd.set(rows)
        autoSelect()
    }

    /** Show a useful category right away on open (once): Continue if there is progress, else the first category, else Latest. */
    private fun autoSelect() {
        if (catSel >= 0) return
        val contIdx = rows.indexOfFirst { it.special == "cont" }
        val latestIdx = rows.indexOfFirst { it.special == "latest" }
        val firstCat = rows.indexOfFirst { it.cat != null }
        val target = when {
            // Continue takes priority when there is progress; otherwise the first category, or
            // Latest when every category is hidden.
            Store.progList(type).isNotEmpty() -> contIdx
            else -> if (firstCat >= 0) firstCat else latestIdx
        }
        selectCat(target, false)
    }

    private fun selectCat(i: Int, focusGrid: Boolean = true) {
        val r = rows[i]
        if (r.special == "search") {
            // Search needs the full list; before it loads, the user gets only a toast.
            if (!ready) { Toast.makeText(this, L("Loading..."), Toast.LENGTH_SHORT).show(); return }
            askText(this, "Search") { q ->
                if (q.isNotEmpty()) {
                    catSel = i
                    // Both name and query pass through `normSearch`, and at most 500 matches are
                    // shown.
                    show(all.filter { normSearch(it.name).contains(normSearch(q)) }.take(500))
                }
            }
            return
        }
        when (r.special) {
            "latest" -> {
                // Marks Latest as selected with an empty grid and remembers the index so `loadAll`
                // can finish the selection.
                if (!ready) { pending = i; catSel = i; catAd.notifyDataSetChanged(); gridAd.set(emptyList()); gmsg.text = L("Loading..."); return }
                // Newest first by `added`, capped at 200 items.
                catSel = i; show(all.sortedByDescending { it.added }.take(200), focusGrid); return
            }
            "fav" -> { catSel = i; show(Store.favs(type), focusGrid); return }
            "cont" -> { catSel = i; show(Store.progList(type).mapNotNull { it.item }, focusGrid); return }
            "hist" -> { catSel = i; show(Store.history(type), focusGrid); return }
        }
        // For a real category the grid clears and shows Loading... while the request runs.
        catSel = i; catAd.notifyDataSetChanged()
        gridAd.set(emptyList()); gmsg.text = L("Loading...")
        lifecycleScope.launch {
            try {
                val items = Api.itemsByCat(type, r.cat!!.id)
                // If another row was chosen meanwhile, `catSel` differs and the late result is
                // dropped.
                if (catSel == i) show(items, focusGrid)
            } catch (e: Exception) {
                if (catSel == i) { gmsg.text = ""; Toast.makeText(this@BrowseActivity, L("Connection error"), Toast.LENGTH_LONG).show() }
            }
        }
    }

    /** Applies the current sort, clears the message and shows the list in the grid. */
    private fun show(items: List<Item>, focusGrid: Boolean = true) {
        // `shown` keeps the sorted list so the sort dialog can re-sort what is on screen.
        gmsg.text = ""; shown = sortItems(items, sortMode); gridAd.set(shown)
        catAd.notifyDataSetChanged()  // refresh selected highlight
        grid.scrollToPosition(0)
        // Posted so focus is requested after the grid has laid out its first child.
        if (focusGrid) grid.post { grid.getChildAt(0)?.requestFocus() }
    }

    /**
     * Null when nothing is selected or the selection is one of the fixed rows.
     */
    private fun curCat() = rows.getOrNull(catSel)?.cat

    private fun pinCat() {
        val c = curCat() ?: return Toast.makeText(this, L("Select a category first"), Toast.LENGTH_SHORT).show()
        val p = Store.strSet("pinned_$type")
        // `add` returns false for an id already present, so the same action toggles the pin.
        if (!p.add(c.id)) p.remove(c.id)
        // Rebuilding shifts row indices, so `catSel` is reset and `autoSelect` picks a new row.
        Store.putSet("pinned_$type", p); catSel = -1; buildRows()
    }

    private fun hideCat() {
        val c = curCat() ?: return Toast.makeText(this, L("Select a category first"), Toast.LENGTH_SHORT).show()
        val h = Store.strSet("hidden_$type"); h.add(c.id)
        // The grid is cleared because the hidden category's items were on screen.
        Store.putSet("hidden_$type", h); catSel = -1; gridAd.set(emptyList()); buildRows()
    }

    private fun sortDialog() {
        val ss = arrayOf("Default", "A-Z", "Z-A", "Recently added")
        AlertDialog.Builder(this)
            .setTitle(L("Sort"))
            .setItems(ss.map { L(it) }.toTypedArray()) { _, which ->
                sortMode = which; shown = sortItems(shown, sortMode); gridAd.set(shown)
            }.show()
    }

    override fun onResume() {
        super.onResume()
        // Refresh Favorites/History/Continue when coming back to this screen
        rows.getOrNull(catSel)?.let {
            // These rows read from `Store` directly, so re-selecting them shows any changes made
            // while away. Passing false leaves focus where it was.
            if (it.special == "fav" || it.special == "hist" || it.special == "cont") selectCat(catSel, false)
        }
    }
}
