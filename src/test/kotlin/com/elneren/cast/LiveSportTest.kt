/*
 * Robolectric tests for the live TV list, its sport-only mode, and the sport match schedule. The
 * first click on a channel previews it in an embedded PlayerView. A second click on the same
 * channel starts PlayerActivity, with the visible channels and the picked index placed in Queue
 * and, when the engine allows it, the preview player handed over through Handoff. Tests seed
 * Store's hidden, pinned, favourite and history entries and the engine before launching, and block
 * one Api load to test a late list. shown and today keep only known names, in screen order, so
 * assertions also check ordering.
 */
package com.elneren.cast

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J8 live TV, J9 sport. */
@RunWith(RobolectricTestRunner::class)
class LiveSportTest {
    @Before fun setUp() { resetApp(); signIn() }

    /**
     * The channel names these tests expect from the live list. The first four make up the News
     * category.
     */
    private val channels = listOf("Cast News FHD", "Cast News HD", "Cast News SD", "City TV", "beIN Sports 1 HD", "beIN Sports 2 HD", "beIN Sports 10 HD", "SSC 1 HD", "Cartoon Time")
    private fun shown(a: Activity) = a.texts().filter { it in channels }
    /**
     * single() fails unless there is exactly one PlayerView. The result is null when no player is
     * attached to it.
     */
    private fun preview(a: Activity) = a.window.decorView.all(PlayerView::class.java).single().player
    private fun today(a: Activity) = a.texts().filter { it in listOf("Team A", "Al Ahly", "Al Hilal", "Real Madrid", "Arsenal", "Barcelona") }

    /**
     * Hiding category 3 and pinning category 2 decide which categories appear and in what order.
     * The "auto" engine lets PlayerActivity take over the preview player.
     */
    @Test fun liveListsCategoriesPreviewsThenHandsThePlayerOver() {
        Store.putSet("hidden_live", setOf("3")); Store.putSet("pinned_live", setOf("2"))
        Store.engine = "auto"
        val a = launch<LiveActivity>()
        a.byText("News")
        // Every visible text in screen order: the toolbar, the filters, the category names and the
        // favourite button.
        assertEquals(listOf("LIVE TV", "Sort", "Search", "Favorites", "History", "Catch Up", "beIN Sports", "News", "Add to My List"), a.texts())
        a.click("News")
        waitFor("the news channels") { shown(a) == channels.take(4) }
        a.byText("004")
        a.click("Cast News HD")
        val p = preview(a)!!
        assertEquals(Api.liveUrl("12"), p.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The button acts on the channel being previewed, and its label changes to "Remove from My
        // List".
        a.click("Add to My List"); a.byText("Remove from My List"); assertTrue(Store.isFav(channelItem("12")))
        a.click("Cast News HD")
        assertEquals(PlayerActivity::class.java.name, nextStarted(a)!!.component!!.className)
        assertSame(p, Handoff.player); assertEquals("12", Handoff.itemId)
        // The queue is the whole News category, and index 1 is the clicked channel's place in it.
        assertEquals(channels.take(4), Queue.items.map { it.name }); assertEquals(1, Queue.index)
        assertEquals("Cast News HD", Store.history("live").first().name)
        // After the handover the preview view no longer holds a player.
        assertNull(preview(a))
    }

    /**
     * Loads the live list on the test thread and picks the item by id. first() throws if the id is
     * missing.
     */
    private fun channelItem(id: String) = kotlinx.coroutines.runBlocking { Api.items("live") }.first { it.id == id }

    /**
     * The "system" keyboard makes Search open a dialog with an EditText. The Z-A order is still
     * applied to the search hits: "bein sports 10 hd" sorts above "bein sports 1 hd" because '0'
     * comes after a space.
     */
    @Test fun searchFavoritesHistoryCatchUpAndSort() {
        Store.kb = "system"
        Store.toggleFav(channelItem("31")); Store.addHistory(channelItem("24"))
        val a = launch<LiveActivity>()
        a.click("Favorites"); waitFor("favorites") { shown(a) == listOf("Cartoon Time") }
        a.click("History"); waitFor("history") { shown(a) == listOf("SSC 1 HD") }
        a.click("Catch Up"); waitFor("catch up") { shown(a) == listOf("Cast News FHD", "beIN Sports 1 HD", "Cartoon Time") }
        a.click("Sort"); pick("Z-A")
        waitFor("sorted") { shown(a) == listOf("Cartoon Time", "Cast News FHD", "beIN Sports 1 HD").sortedByDescending { it.lowercase() } }
        a.click("Search")
        dialog()!!.window!!.decorView.all(EditText::class.java).single().setText("bein sports 1")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor("search hits") { shown(a) == listOf("beIN Sports 10 HD", "beIN Sports 1 HD") }
    }

    /**
     * holdApi blocks the full live list, so Catch Up can only show "Loading...". News is picked
     * while the list is still held. Once the gate opens and the list arrives, the screen must keep
     * showing the News channels rather than the Catch Up result.
     */
    @Test fun aCategoryPickedWhileCatchUpWaitsForTheListKeepsItsChannels() {
        Store.kb = "system"
        val gate = holdApi("items_live")
        val a = launch<LiveActivity>()
        a.click("Catch Up"); assertEquals("Loading...", toast())
        a.click("News"); waitFor("the news channels") { shown(a) == channels.take(4) }
        gate.countDown()
        // Search opens no dialog until the held list has arrived, so the click is repeated until a
        // dialog appears.
        waitFor("the full list") { a.click("Search"); dialog() != null }
        dialog()!!.dismiss(); idle()
        assertEquals(channels.take(4), shown(a))
    }

    /**
     * With the "sport" extra the title is SPORT and only the sport category is listed. With VLC
     * nothing is handed over, so the preview keeps its player.
     */
    @Test fun vlcKeepsThePreviewAndSportChannelsListOnlySportCategories() {
        Store.engine = "vlc"
        val a = launch<LiveActivity>(Intent().putExtra("sport", true))
        a.byText("beIN Sports")
        assertEquals(listOf("SPORT", "Sort", "Search", "Favorites", "History", "Catch Up", "beIN Sports", "Add to My List"), a.texts())
        a.click("beIN Sports"); a.click("SSC 1 HD"); a.click("SSC 1 HD")
        assertEquals(PlayerActivity::class.java.name, nextStarted(a)!!.component!!.className)
        assertNull(Handoff.player); assertNotNull(preview(a))
    }

    /**
     * Picking a match that has channels opens a list of them. The queue becomes the match's
     * channels in order, with the picked one at index 1, and that channel is added to live
     * history.
     */
    @Test fun sportShowsTodayAndPlaysTheMatchChannelPicked() {
        val a = launch<SportActivity>()
        waitFor("today's matches") { today(a) == listOf("Team A", "Al Ahly", "Al Hilal", "Real Madrid") }
        assertTrue(a.texts().containsAll(listOf("Yesterday", "Today", "Tomorrow", "16:00", "beIN Sports 1, beIN Sports 2")))
        assertTrue((a.byText("Today") as View).isSelected)
        a.click("Real Madrid")
        pick("beIN Sports 2 HD")
        assertEquals(listOf("beIN Sports 1 HD", "beIN Sports 2 HD"), Queue.items.map { it.name })
        assertEquals(1, Queue.index)
        assertEquals(PlayerActivity::class.java.name, nextStarted(a)!!.component!!.className)
        assertEquals("22", Store.history("live").first().id)
    }

    /**
     * Clicking "Egypt time" switches to Jordan time, converted by TimeZones.jordan. Clicking
     * "Jordan time" then shows both times on two lines and saves "both". A match with no channel,
     * or with a channel the user lacks, shows a toast. Yesterday lists one match with its score,
     * Refresh returns to today, and Channels opens the live list in sport mode.
     */
    @Test fun matchTimesDaysRefreshAndChannelsThatCannotBePlayed() {
        val a = launch<SportActivity>()
        waitFor("today's matches") { today(a).size == 4 }
        // Takes today's date in the Africa/Cairo zone and passes it to TimeZones.jordan with the
        // 17:00 kick-off.
        val date = java.text.SimpleDateFormat("yyyy-MM-dd").apply { timeZone = java.util.TimeZone.getTimeZone("Africa/Cairo") }.format(java.util.Date())
        val jo = TimeZones.jordan(date, "17:00")
        a.click("Egypt time"); a.byText(jo)
        a.click("Jordan time"); a.byText("EG 17:00\nJO $jo")
        assertEquals("both", Store.sportTz)
        a.click("Al Ahly"); assertEquals("No channel listed", toast())
        a.click("Team A")
        waitFor("the lookup") { toast() == "Not found in your channels: Local Sports 7" }
        a.click("Yesterday")
        waitFor("yesterday") { today(a) == listOf("Arsenal") }
        a.byText("1 : 2")
        a.click("Refresh")
        waitFor("today again") { today(a).size == 4 }
        a.click("Channels")
        assertTrue(nextStarted(a)!!.getBooleanExtra("sport", false))
    }
}
