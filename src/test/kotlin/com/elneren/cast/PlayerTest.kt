/*
 * Robolectric tests for PlayerActivity, started the way other screens start it: Queue holds the
 * items, the index, and the optional series, title, start position and age rating, and Store holds
 * the engine. Checks read the player of the first PlayerView, the URI it plays, and the progress
 * saved under "movie:", "ep:" and "series:" keys. Options are opened with the MENU key and chosen
 * with pick, and channel keys step through the queue. Other tests cover falling back to VLC,
 * picking a quality and stalls handled by auto quality.
 */
package com.elneren.cast

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.videolan.libvlc.util.VLCVideoLayout

/** J12: the player, opened as Detail, Episodes and Live TV open it. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @Before fun setUp() { resetApp(); signIn() }

    private fun items(type: String) = runBlocking { Api.items(type) }
    private fun pv(a: Activity) = a.window.decorView.all(PlayerView::class.java).first()
    /**
     * The player is read again after the wait because the activity can swap players, for example
     * when the buffer is boosted.
     */
    private fun ready(a: Activity): Player {
        waitFor("the player to be ready") { pv(a).player?.playbackState == Player.STATE_READY }
        return pv(a).player!!
    }
    private fun uri(p: Player) = p.currentMediaItem!!.localConfiguration!!.uri.toString()
    /**
     * Sends the MENU key down straight to the activity, then idles so the options dialog shows.
     */
    private fun options(a: Activity) { a.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)); idle() }
    /**
     * Queues the whole live list and starts at the channel with the given id. indexOfFirst gives
     * -1 if the id is missing.
     */
    private fun live(id: String, engine: String = "exo"): Activity {
        Store.engine = engine
        Queue.items = items("live"); Queue.index = Queue.items.indexOfFirst { it.id == id }; Queue.startMs = 0
        return launch<PlayerActivity>()
    }

    /**
     * Saved progress of 40000 of 60000 ms shows as "Resume  00:40". Playback must start at or
     * after 40 s. Stopping after 45 s saves the new position with the 60000 ms duration, and a new
     * DetailActivity shows it as "Stopped at <pos> / 01:00".
     */
    @Test fun movieStartsAtSavedPositionAndDetailShowsWhatItSaves() {
        val movie = items("movie").first { it.id == "101" }
        Store.saveProg("movie:101", 40_000, 60_000, item = movie)
        val detail = launch<DetailActivity>(Intent().putExtra("item", movie.toJson().toString()))
        detail.click("Resume  00:40")
        // The controller is kept so the test can drive pause and stop, which is when progress is
        // saved.
        val player = followController(detail)
        val p = ready(player.get())
        assertEquals(Api.movieUrl("101", "mp4"), uri(p))
        assertTrue(p.currentPosition >= 40_000)
        waitFor("playback to move on") { p.currentPosition >= 45_000 }
        player.pause().stop()
        val saved = Store.prog("movie:101")!!
        assertTrue(saved.pos >= 45_000); assertEquals(60_000, saved.dur)
        // A new DetailActivity built from the same intent reads the progress saved by the player.
        Robolectric.buildActivity(DetailActivity::class.java, detail.intent).setup().get()
            .byText("Stopped at ${fmtMs(saved.pos)} / 01:00")
    }

    /**
     * The first episode of series 201 plays to its end, and the queue then moves on to episode
     * 302. The finished episode is marked done under "ep:301", and "series:201" records the
     * episode id, its label and the series item.
     */
    @Test fun anEpisodeThatEndsStartsTheNextAndSavesBothKeys() {
        val series = items("series").first { it.id == "201" }
        Queue.items = Api.epItems(runBlocking { Api.seriesInfo("201") }.second); Queue.index = 0
        Queue.series = series; Queue.title = series.name; Queue.startMs = 0
        val a = launch<PlayerActivity>()
        a.byText("Desert Story  S1: E1")
        // Given 30 seconds instead of the default 15, because the first episode has to play to its
        // end.
        waitFor("the next episode", 30000) { Queue.index == 1 }
        assertEquals(Api.episodeUrl("302", "mp4"), uri(ready(a)))
        assertTrue(Store.prog("ep:301")!!.done)
        val s = Store.prog("series:201")!!
        assertEquals("301", s.epId); assertEquals("S1: E1", s.label); assertEquals("201", s.item!!.id)
    }

    /**
     * A live item ignores the 40000 ms start position and saves no series progress, even with
     * Queue.series set.
     */
    @Test fun aLiveItemStartsLiveAndSavesNothing() {
        Store.engine = "exo"
        Queue.items = items("live").filter { it.id == "11" }; Queue.index = 0
        Queue.startMs = 40_000; Queue.series = items("series").first()
        val c = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        assertEquals(Api.liveUrl("11"), uri(ready(c.get())))
        assertTrue(pv(c.get()).player!!.currentPosition < 40_000)
        c.pause().stop()
        assertNull(Store.prog("series:${Queue.series!!.id}"))
    }

    /**
     * The player that previewed the channel in LiveActivity is the same instance PlayerActivity
     * shows. Its banner fills with a programme title from the EPG, a "Next: " line and a progress
     * value from 0 to 100.
     */
    @Test fun aChannelFromLiveTvAdoptsThePreviewAndFillsTheBanner() {
        val live = launch<LiveActivity>()
        live.click("News"); live.click("Cast News FHD")
        val preview = pv(live).player!!
        assertEquals(Api.liveUrl("11"), uri(preview))
        live.click("Cast News FHD")
        val a = follow(live) as PlayerActivity
        assertSame(preview, pv(a).player)
        val titles = listOf("Morning Bulletin", "World Today", "Evening Bulletin")
        waitFor("the EPG banner") { a.bNow.text.toString() in titles }
        assertTrue(a.bNext.text.startsWith("Next: "))
        assertTrue(a.bProg.progress in 0..100)
    }

    /**
     * Starting at id 12, CHANNEL_UP moves to 13, and two MEDIA_PREVIOUS presses step back to 12
     * and then 11.
     */
    @Test fun channelKeysStepThroughTheQueue() {
        val a = live("12")
        ready(a)
        a.onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP)); idle()
        assertEquals(Api.liveUrl("13"), uri(ready(a)))
        a.onKeyDown(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS)); idle()
        a.onKeyDown(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS)); idle()
        assertEquals(Api.liveUrl("11"), uri(ready(a)))
    }

    /**
     * The "16+" age rating shows the under-16 notice. The test waits for three track groups before
     * using Audio and Subtitle. "Size: Fit" moves to the next size, aspect 1 with
     * RESIZE_MODE_FILL. After switching to VLC the PlayerView has no player, and Audio reports "No
     * tracks".
     */
    @Test fun eachOptionActs() {
        Queue.items = items("movie").filter { it.id == "101" }; Queue.index = 0; Queue.age = "16+"
        Store.engine = "exo"
        val a = launch<PlayerActivity>()
        a.byText("Some material may not be suitable for children under 16.")
        val p = ready(a)
        waitFor("tracks") { p.currentTracks.groups.size == 3 }
        options(a)
        assertEquals(listOf("OPTIONS", "Audio", "Subtitle", "Size: Fit", "Speed 0.75x", "Speed 1.0x", "Speed 1.25x", "Speed 1.5x", "Switch to VLC"), dialogTexts())
        pick("Audio"); pick("en")
        assertEquals(C.TRACK_TYPE_AUDIO, p.trackSelectionParameters.overrides.values.single().type)
        options(a); pick("Subtitle"); pick("Subtitle Inactive")
        assertTrue(C.TRACK_TYPE_TEXT in p.trackSelectionParameters.disabledTrackTypes)
        options(a); pick("Size: Fit")
        assertEquals(1, Store.aspect); assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, pv(a).resizeMode)
        options(a); pick("Speed 1.5x")
        assertEquals(1.5f, p.playbackParameters.speed)
        options(a); pick("Switch to VLC")
        assertNull(pv(a).player)
        assertEquals(View.VISIBLE, a.window.decorView.all(VLCVideoLayout::class.java).single().visibility)
        options(a); pick("Audio")
        assertEquals("No tracks", toast())
    }

    /**
     * For the FHD channel, "Video quality" lists its HD and SD variants together with the
     * auto-quality toggle. Picking SD moves the queue index to id 13 and plays it, and the toggle
     * turns auto quality on.
     */
    @Test fun videoQualityListsSiblingsAndTogglesAutoQuality() {
        val a = live("11")
        ready(a)
        options(a); pick("Video quality...")
        assertEquals(listOf("Video quality", "Auto quality: OFF  (tap to turn on)", "HD  -  Cast News HD", "SD  -  Cast News SD"), dialogTexts())
        pick("SD  -  Cast News SD")
        assertEquals("13", Queue.items[Queue.index].id)
        assertEquals(Api.liveUrl("13"), uri(ready(a)))
        options(a); pick("Video quality..."); pick("Auto quality: OFF  (tap to turn on)")
        assertTrue(Store.autoQuality); assertEquals("Auto quality on", toast())
    }

    /**
     * Aspect 2 starts the view in RESIZE_MODE_ZOOM, while aspect 1 gives FILL as eachOptionActs
     * shows.
     */
    @Test fun sizeStartsFromTheSetting() {
        Store.aspect = 2
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, pv(live("11")).resizeMode)
    }

    /**
     * With VLC there is no ExoPlayer, and the VLC layout is shown instead. Channel 11 plays with
     * no toast over 2000 ms, while the unknown id 999 produces "VLC error".
     */
    @Test fun vlcPlaysThroughTheStandInAndReportsItsErrors() {
        val a = live("11", "vlc")
        assertNull(pv(a).player)
        assertEquals(View.VISIBLE, a.window.decorView.all(VLCVideoLayout::class.java).single().visibility)
        idle(2000)
        assertNull(toast())
        Queue.items = listOf(Item("live", "999", "Gone")); Queue.index = 0
        launch<PlayerActivity>()
        waitFor("the VLC error") { toast() == "VLC error" }
    }

    /**
     * For a movie that cannot load, "exo" only shows a toast. "auto" moves to VLC, which then
     * reports its own error.
     */
    @Test fun playbackErrorsToastOnExoAndMoveToVlcOnAuto() {
        Queue.items = listOf(Item("movie", "999", "Gone", ext = "mp4")); Queue.index = 0
        Store.engine = "exo"
        launch<PlayerActivity>()
        waitFor("the playback error") { toast() == "Playback error" }
        Store.engine = "auto"
        val a = launch<PlayerActivity>()
        waitFor("the move to VLC") { a.window.decorView.all(VLCVideoLayout::class.java).single().visibility == View.VISIBLE }
        waitFor("the VLC error") { toast() == "VLC error" }
    }

    /**
     * The seek is what this test uses to cause a stall. With auto quality on, id 11 switches to id
     * 12 with a toast. Id 14 stays at its queue index, and the buffer is increased by replacing
     * the player with a new instance.
     */
    @Test fun aStallWithAutoQualitySwitchesToTheLowerSiblingOrBoostsTheBuffer() {
        Store.autoQuality = true
        val a = live("11")
        ready(a).seekToDefaultPosition()
        waitFor("the switch") { Queue.items[Queue.index].id == "12" }
        assertEquals("Slow network - switched to HD", toast())
        val b = live("14")
        val before = ready(b)
        before.seekToDefaultPosition()
        waitFor("the boost") { toast() == "Slow network - buffering increased" }
        assertNotSame(before, pv(b).player)
        assertEquals("14", Queue.items[Queue.index].id)
    }
}
