/*
 * Shows a day-by-day sports schedule, with day buttons in a left column and match cards in a
 * right-hand list. Tapping a card looks up its channel among the live items and starts playback.
 * onCreate builds the views and then calls load, which fetches the days, picks one and fills both
 * columns. The selected index sel is shared by buildDays, showDay and timeText. Any change to it
 * must be followed by buildDays and showDay. The timezone pill cycles Store.sportTz and rebinds
 * the visible cards.
 */
package com.elneren.cast

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.launch

class SportActivity : BaseActivity() {
    private lateinit var dayBox: LinearLayout
    private lateinit var msg: TextView
    /**
     * Created once in onCreate before load runs. load and showDay replace its whole list through
     * set.
     */
    private lateinit var ad: Adapter<Match>
    private var days: List<SportDay> = emptyList()
    /**
     * Index into days of the selected day. timeText also reads it, so the date used for the Jordan
     * column follows the chosen day.
     */
    private var sel = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val accent = headerColors("sport")
        val root = FrameLayout(this)
        root.addView(BgView(this), MATCH, MATCH)
        val page = LinearLayout(this)
        page.orientation = LinearLayout.VERTICAL

        page.addView(Header(this, "SPORT", accent.first, accent.second) { finish() }.apply {
            add(pill("Channels", R.drawable.ic_tv) {
                startActivity(Intent(this@SportActivity, LiveActivity::class.java).putExtra("sport", true))
            })
            val tz = pill(tzLabel(), 0) {}
            tz.setOnClickListener {
                // Cycles eg → jo → both → eg. For example, "both" is at index 2, and (2+1)%3 gives
                // 0, so the next mode is "eg". An unset or unknown value gives index -1, which is
                // coerced to 0, so the next mode is "jo".
                Store.sportTz = listOf("eg","jo","both")[(listOf("eg","jo","both").indexOf(Store.sportTz).coerceAtLeast(0)+1)%3]
                // Rebinding the visible rows makes each card recompute its time text for the new
                // mode.
                tz.text = L(tzLabel()); ad.notifyDataSetChanged()
            }
            add(tz)
            add(pill("Refresh", R.drawable.ic_history) { load() })
        }, MATCH, dp(40))

        val body = LinearLayout(this)         // left days , right list
        body.orientation = LinearLayout.HORIZONTAL

        dayBox = LinearLayout(this)
        dayBox.orientation = LinearLayout.VERTICAL
        dayBox.setPadding(dp(10), dp(12), dp(6), 0)
        body.addView(dayBox, LinearLayout.LayoutParams(dp(130), MATCH))

        val rightFrame = FrameLayout(this)
        val rv = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@SportActivity)
            setPadding(dp(6), dp(10), dp(14), dp(10)); clipToPadding = false
        }
        ad = Adapter(
            emptyList(),
            { row() },
            { v, m, _ -> bind(v, m) })
        rv.adapter = ad
        rightFrame.addView(rv, MATCH, MATCH)
        msg = tv("", 11f, Color.LTGRAY, bold = true)
        rightFrame.addView(msg, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))
        body.addView(rightFrame, LinearLayout.LayoutParams(0, MATCH, 1f))

        page.addView(body, MATCH, MATCH)
        root.addView(page, MATCH, MATCH)
        setContentView(root)
        // Called last because load writes to msg and ad, which must already be assigned.
        load()
    }

    private fun tzLabel(): String = when (Store.sportTz) {
        "jo" -> "Jordan time"
        "both" -> "Egypt + Jordan"
        else -> "Egypt time"
    }

    // time column text for the selected timezone mode
    private fun timeText(m: Match): String {
        // A blank time shows the placeholder and skips the Jordan lookup.
        if (m.time.isBlank()) return "--:--"
        // When days is empty or sel is out of range, an empty date string is passed.
        val jo = TimeZones.jordan(days.getOrNull(sel)?.date ?: "", m.time)
        return when (Store.sportTz) {
            "jo" -> jo
            "both" -> L("EG") + " " + m.time + "\n" + L("JO") + " " + jo
            else -> m.time
        }
    }

    private fun load() {
        msg.text = L("Loading...")
        // Clears the old cards so a refresh shows only the loading message. If the fetch fails,
        // the list stays empty under the error text.
        ad.set(emptyList())
        lifecycleScope.launch {
            try {
                // Matches are ordered by comparing their time strings as text, so "09:30" sorts
                // before "18:00".
                days = Api.sport().map { d -> d.copy(matches = d.matches.sortedBy { it.time }) }
                // Selects the first day flagged as today. If no day is flagged, indexOfFirst
                // returns -1, which becomes 0, the first day.
                sel = days.indexOfFirst { it.today }.coerceAtLeast(0)
                buildDays()
                showDay()
            } catch (e: Exception) { msg.text = L("Match schedule unavailable") + "\n" + (e.message ?: "") }
        }
    }

    private fun buildDays() {
        // Every row is recreated on each selection, so only the row whose index equals sel is
        // bound as selected.
        dayBox.removeAllViews()
        days.forEachIndexed { i, d ->
            val tv = catRow(this).apply { text = L(d.label.ifBlank { d.date }); bindCat(this, 0, i == sel)
                // The new index is stored before rebuilding, so the highlight and the match list
                // both use it.
                setOnClickListener { sel = i; buildDays(); showDay() } }
            dayBox.addView(tv, LinearLayout.LayoutParams(MATCH, WRAP).apply { bottomMargin = dp(6) })
        }
    }

    private fun showDay() {
        // An out-of-range sel yields an empty list, and the message then reads "No matches".
        val list = days.getOrNull(sel)?.matches ?: emptyList()
        ad.set(list)
        msg.text = if (list.isEmpty()) L("No matches") else ""
    }

    /* one match card */
    private fun row(): View {
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        // The layout params are set here because the adapter's factory creates these rows without
        // a parent.
        row.layoutParams = RecyclerView.LayoutParams(MATCH, WRAP).apply { bottomMargin = dp(6) }
        row.setPadding(dp(10), dp(8), dp(12), dp(8)); row.isFocusable = true; row.isClickable = true
        row.background = states(shape(Color.parseColor("#663C4A9E"), 12, 2, Color.WHITE), shape(Color.parseColor("#26FFFFFF"), 12))

        // time (EG [JO])
        val time = tv("", 11f, Color.WHITE, bold = true).apply {
            // The tags let bind find each child with findViewWithTag, so a recycled card needs no
            // stored references.
            tag = "time"; gravity = Gravity.CENTER; setPadding(dp(8), dp(4), dp(8), dp(4))
            background = shape(Col.SEL, 10) }
        row.addView(time, LinearLayout.LayoutParams(dp(86), WRAP))

        val mid = LinearLayout(this)
        mid.orientation = LinearLayout.VERTICAL; mid.setPadding(dp(12), 0, dp(8), 0)
        mid.addView(tv("", 7f, Col.ORANGE, bold = true).apply { tag = "league" })
        val teamsRow = LinearLayout(this)
        teamsRow.orientation = LinearLayout.HORIZONTAL
        teamsRow.gravity = Gravity.CENTER_VERTICAL
        teamsRow.layoutDirection = View.LAYOUT_DIRECTION_LTR   // fixed left-to-right order regardless of locale
        val awayTv = tv("", 11f, Color.WHITE, bold = true).apply { tag = "away"; maxLines = 1;
            ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.END }
        val score = tv("-", 12f, Col.ORANGE, bold = true).apply { tag = "score"
            gravity = Gravity.CENTER; setPadding(dp(10), 0, dp(10), 0) }
        val homeTv = tv("", 11f, Color.WHITE, bold = true).apply { tag = "home"; maxLines = 1;
            ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.START }
        // Away is placed on the left and home on the right. Because the direction is fixed to
        // left-to-right above, this order holds in every locale.
        teamsRow.addView(awayTv, LinearLayout.LayoutParams(0, WRAP, 1f))
        teamsRow.addView(score, LinearLayout.LayoutParams(WRAP, WRAP))
        teamsRow.addView(homeTv, LinearLayout.LayoutParams(0, WRAP, 1f))
        mid.addView(teamsRow, LinearLayout.LayoutParams(MATCH, WRAP))
        mid.addView(tv("", 7f, Color.LTGRAY).apply { tag = "comm" })
        row.addView(mid, LinearLayout.LayoutParams(0, WRAP, 1f))

        // channel name with a TV icon
        val ch = tv("", 9f, Color.WHITE, bold = true).apply { tag = "chan"
            gravity = Gravity.CENTER_VERTICAL; maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            setIcons(this, R.drawable.ic_tv, 0, 14, ColorStateList.valueOf(Color.WHITE))
            compoundDrawablePadding = dp(6) }
        row.addView(ch, LinearLayout.LayoutParams(dp(130), WRAP))
        return row
    }

    private fun bind(v: View, m: Match) {
        v.findViewWithTag<TextView>("time").text = timeText(m)
        v.findViewWithTag<TextView>("league").text = m.league
        // the two score parts are shown in reversed order
        val scoreText = m.score.split(":").let { if (it.size == 2) it[1] + " : " + it[0] else "-" }
        v.findViewWithTag<TextView>("home").text = m.home
        v.findViewWithTag<TextView>("away").text = m.away
        v.findViewWithTag<TextView>("score").text = scoreText
        // ifBlank turns a whitespace-only value into an empty string.
        v.findViewWithTag<TextView>("comm").text = m.comm.ifBlank { "" }
        val chTv = v.findViewWithTag<TextView>("chan")
        chTv.text = m.channel.ifBlank { "-" }
        // The listener is replaced on every bind, so a recycled card opens the match it now shows.
        v.setOnClickListener { watch(m) }
    }

    /* look up the listed channel among the live items and offer the matches */
    private fun watch(m: Match) {
        // A blank channel shows a toast and makes no network request.
        if (m.channel.isBlank()) {
            Toast.makeText(this, L("No channel listed"), Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            try {
                // The live item list is fetched again on every tap, and ChanMatch.find returns the
                // candidates shown in the dialog.
                val found = ChanMatch.find(m.channel, Api.items("live"))
                if (found.isEmpty()) {
                    Toast.makeText(this@SportActivity, L("Not found in your channels") + ": " + m.channel, Toast.LENGTH_LONG).show()
                    return@launch
                }
                AlertDialog.Builder(this@SportActivity).setTitle(m.channel)
                    .setItems(found.map { it.name }.toTypedArray()) { _, i ->
                        Queue.items = found; Queue.index = i; Queue.title = ""; Queue.age = ""
                        Store.addHistory(found[i])
                        startActivity(Intent(this@SportActivity, PlayerActivity::class.java))
                    }.show()
            } catch (e: Exception) { Toast.makeText(this@SportActivity, L("Connection error"), Toast.LENGTH_LONG).show() }
        }
    }
}
