/*
 * Plays Queue.items[Queue.index] full screen with ExoPlayer or VLC, chosen from Store.engine
 * ("auto" is ExoPlayer that moves to VLC on a playback error). The player is started in onStart
 * and released in onStop, where the position is kept and the progress saved; live items save
 * none. A live channel handed over by LiveActivity's preview is adopted through Handoff instead of
 * being started again. Live items show a banner that loadBanner fills from the EPG; with
 * Store.autoQuality on, a live stream that stalls after it has played calls adaptQuality. Menu
 * opens the options; channel and media keys step through the queue.
 */
package com.elneren.cast

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.launch
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

class PlayerActivity : BaseActivity() {
    lateinit var bNow: TextView
    lateinit var bNext: TextView
    lateinit var bProg: ProgressBar
    private lateinit var pv: PlayerView
    private lateinit var vlcView: VLCVideoLayout
    private lateinit var banner: LinearLayout
    private lateinit var titleTv: TextView
    private lateinit var ageTv: TextView
    private var player: ExoPlayer? = null
    private var lib: LibVLC? = null
    private var vlc: MediaPlayer? = null
    private var useVlc = Store.engine == "vlc"
    /** Extra buffering for newPlayer, raised by boostBuffer up to 2. */
    private var boost = 0
    /** Where onStart plays from: the queue's start for the first item, then the kept position. */
    private var resumeAt = 0L
    /** Set once the stream has played, so a later stall to buffering counts as a slow network. */
    private var played = false

    private val cur get() = Queue.items[Queue.index]
    private val live get() = cur.type == "live"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        pv = PlayerView(this)
        vlcView = VLCVideoLayout(this)
        root.addView(pv, MATCH, MATCH); root.addView(vlcView, MATCH, MATCH)
        val top = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(14), dp(20), 0) }
        titleTv = tv("", 14f, Color.WHITE, true); top.addView(titleTv)
        ageTv = tv("", 8f, Color.parseColor("#FFB4A0"), true); top.addView(ageTv)
        root.addView(top, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP))
        banner = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(10), dp(20), dp(12))
            setBackgroundColor(Color.parseColor("#B3050714"))
        }
        bNow = tv("", 12f, Color.WHITE, true); bNext = tv("", 10f, Color.LTGRAY)
        bProg = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        banner.addView(bNow); banner.addView(bProg, MATCH, dp(6)); banner.addView(bNext)
        root.addView(banner, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM))
        setContentView(root)
        // A live item starts live, whatever Queue.startMs holds from an earlier queue.
        resumeAt = if (live) 0L else Queue.startMs
    }

    override fun onStart() { super.onStart(); play(resumeAt) }

    override fun onStop() {
        super.onStop()
        resumeAt = if (live) 0L else position().first; save(); release()
    }

    /** Position and duration in ms of whichever engine is playing. */
    private fun position(): Pair<Long, Long> {
        player?.let { return it.currentPosition to it.duration.coerceAtLeast(0) }
        vlc?.let { return it.time to it.length }
        return 0L to 0L
    }

    /** Saves the progress that Detail, Episodes and Browse's Continue row read. */
    private fun save() {
        val (pos, dur) = position()
        val item = cur
        if (live || dur <= 0) return
        if (item.type == "movie") { Store.saveProg("movie:${item.id}", pos, dur, item = item); return }
        Store.saveProg("ep:${item.id}", pos, dur)
        Queue.series?.let { Store.saveProg("series:${it.id}", pos, dur, item.id, item.cat, it) }
    }

    private fun release() {
        pv.player = null; player?.release(); player = null
        vlc?.let { it.stop(); it.detachViews(); it.release() }; vlc = null
        lib?.release(); lib = null
    }

    private fun play(pos: Long) {
        val item = cur
        release(); played = false
        titleTv.text = Queue.title.ifBlank { item.name } + if (item.type == "episode") "  ${item.cat}" else ""
        val age = ageNumber(item, Info(age = Queue.age))
        ageTv.text = if (age > 0) "${L("Some material may not be suitable for children under")} $age." else ""
        val url = when (item.type) {
            "live" -> Api.liveUrl(item.id)
            "movie" -> Api.movieUrl(item.id, item.ext)
            else -> Api.episodeUrl(item.id, item.ext)
        }
        pv.visibility = if (useVlc) View.GONE else View.VISIBLE
        vlcView.visibility = if (useVlc) View.VISIBLE else View.GONE
        if (useVlc) { Handoff.release(); playVlc(url, pos) }
        else {
            // The preview player of this same channel keeps playing: no second start.
            val handed = Handoff.player?.takeIf { Handoff.itemId == item.id }
            if (handed != null) Handoff.player = null else Handoff.release()
            val p = handed ?: newPlayer(this, boost)
            player = p; pv.player = p; p.addListener(listener)
            if (handed == null) p.playUrl(url, pos)
        }
        applySize()
        banner.visibility = if (live) View.VISIBLE else View.GONE
        if (live) {
            bNow.text = L("No EPG data"); bNext.text = ""; bProg.progress = 0
            lifecycleScope.launch { loadBanner(item) }
        }
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            if (state == Player.STATE_READY) played = true
            if (state == Player.STATE_BUFFERING && played && live && Store.autoQuality) {
                played = false
                val item = cur
                lifecycleScope.launch { adaptQuality(item) }
            }
            if (state == Player.STATE_ENDED) ended()
        }

        override fun onPlayerError(error: PlaybackException) {
            if (Store.engine == "auto") { useVlc = true; play(position().first) }
            else Toast.makeText(this@PlayerActivity, L("Playback error"), Toast.LENGTH_LONG).show()
        }
    }

    private fun playVlc(url: String, pos: Long) {
        val l = LibVLC(this, arrayListOf("--network-caching=3000")); lib = l
        val mp = MediaPlayer(l); vlc = mp
        mp.attachViews(vlcView, null, false, false)
        var first = true
        mp.setEventListener { e ->
            when (e.type) {
                MediaPlayer.Event.Playing -> if (first) { first = false; if (pos > 0) mp.setTime(pos) }
                MediaPlayer.Event.EndReached -> ended()
                MediaPlayer.Event.EncounteredError -> Toast.makeText(this, L("VLC error"), Toast.LENGTH_LONG).show()
            }
        }
        val m = Media(l, Uri.parse(url)); mp.setMedia(m); m.release()
        mp.play()
    }

    /** An episode that ends moves on to the next one. */
    private fun ended() { if (cur.type == "episode") step(1) }

    private fun step(d: Int) {
        val i = Queue.index + d
        if (i !in Queue.items.indices) return
        save(); Queue.index = i; play(0)
    }

    /** Rebuilds the player with more buffering on the same item and position. */
    fun boostBuffer() {
        boost = (boost + 1).coerceAtMost(2)
        play(position().first)
        Toast.makeText(this, L("Slow network - buffering increased"), Toast.LENGTH_LONG).show()
    }

    /** Puts item in the queue at the current index and plays it. */
    fun switchTo(item: Item, msg: String?) {
        Queue.items = Queue.items.toMutableList().also { it[Queue.index] = item }
        play(0)
        if (msg != null) Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /** A list dialog whose pick runs the matching action. */
    fun showQuality(title: String, labels: List<String>, actions: List<() -> Unit>) {
        AlertDialog.Builder(this).setTitle(title)
            .setItems(labels.toTypedArray()) { _, i -> actions[i]() }.show()
    }

    private fun applySize() {
        val a = Store.aspect.coerceIn(0, 2)
        pv.resizeMode = listOf(AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM)[a]
        vlc?.videoScale = listOf(MediaPlayer.ScaleType.SURFACE_BEST_FIT, MediaPlayer.ScaleType.SURFACE_FILL, MediaPlayer.ScaleType.SURFACE_FIT_SCREEN)[a]
    }

    private fun speed(s: Float) {
        player?.playbackParameters = PlaybackParameters(s)
        vlc?.rate = s
    }

    private fun options() {
        val labels = arrayListOf(L("Audio"), L("Subtitle")); val acts = arrayListOf({ tracks(false) }, { tracks(true) })
        if (live) { labels.add(L("Video quality...")); acts.add { quality() } }
        labels.add(L("Size: " + listOf("Fit", "Stretch", "Zoom")[Store.aspect.coerceIn(0, 2)]))
        acts.add { Store.aspect = (Store.aspect + 1) % 3; applySize() }
        listOf(0.75f, 1.0f, 1.25f, 1.5f).forEach { s -> labels.add(L("Speed ${s}x")); acts.add { speed(s) } }
        labels.add(L(if (useVlc) "Switch to ExoPlayer" else "Switch to VLC"))
        acts.add { val pos = position().first; useVlc = !useVlc; play(pos) }
        showQuality(L("OPTIONS"), labels, acts)
    }

    private fun quality() {
        val on = Store.autoQuality
        val labels = arrayListOf(L(if (on) "Auto quality: ON  (tap to turn off)" else "Auto quality: OFF  (tap to turn on)"))
        val acts = arrayListOf<() -> Unit>({
            Store.autoQuality = !on
            Toast.makeText(this, L(if (on) "Auto quality off" else "Auto quality on"), Toast.LENGTH_SHORT).show()
        })
        val item = cur
        lifecycleScope.launch { populateQualityOptions(item, labels, acts, L("Video quality")) }
    }

    /** Audio or subtitle track choice for the engine that plays. */
    private fun tracks(text: Boolean) {
        val labels = ArrayList<String>(); val acts = ArrayList<() -> Unit>()
        val p = player
        if (p != null) {
            val type = if (text) C.TRACK_TYPE_TEXT else C.TRACK_TYPE_AUDIO
            p.currentTracks.groups.filter { it.type == type }.forEach { g ->
                for (j in 0 until g.length) {
                    val f = g.getTrackFormat(j)
                    labels.add(f.label ?: f.language ?: "${labels.size + 1}")
                    acts.add { p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().setTrackTypeDisabled(type, false)
                        .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, j)).build() }
                }
            }
            if (text && labels.isNotEmpty()) { labels.add(0, L("Subtitle Inactive")); acts.add(0) {
                p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().setTrackTypeDisabled(type, true).build() } }
        }
        vlc?.let { mp ->
            (if (text) mp.spuTracks else mp.audioTracks)?.forEach { t ->
                labels.add(if (text && t.id < 0) L("Subtitle Inactive") else t.name)
                acts.add { if (text) mp.setSpuTrack(t.id) else mp.setAudioTrack(t.id) }
            }
        }
        if (labels.isEmpty()) Toast.makeText(this, L("No tracks"), Toast.LENGTH_SHORT).show()
        else showQuality(L(if (text) "Subtitle" else "Audio"), labels, acts)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_MENU -> { options(); true }
        KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_MEDIA_NEXT -> { step(1); true }
        KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS -> { step(-1); true }
        else -> super.onKeyDown(keyCode, event)
    }
}
