/*
 * Walks the movie and series screens against the stub panel: BrowseActivity's fixed rows and
 * categories, DetailActivity and EpisodesActivity. It checks both the text on screen and what
 * Queue holds when play starts. The helpers launch each screen with a type extra or with an item
 * as JSON. shown keeps only the known titles, in screen order, so a grid's contents and order can
 * be compared as a list.
 */
package com.elneren.cast

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J5 movies and series, J6 detail, J7 episodes. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @Before fun setUp() { resetApp(); signIn() }

    private fun browse(type: String) = launch<BrowseActivity>(Intent().putExtra("type", type))
    private val names = listOf("The Long Road", "Night Train", "Quiet Sea", "Desert Story", "Office Hours")
    private fun shown(a: android.app.Activity) = a.texts().filter { it in names }
    private fun item(type: String, id: String) = runBlocking { Api.items(type) }.first { it.id == id }
    private fun detail(i: Item) = launch<DetailActivity>(Intent().putExtra("item", i.toJson().toString()))
    private fun episodes(i: Item) = launch<EpisodesActivity>(Intent().putExtra("item", i.toJson().toString()))

    @Test fun moviesListCategoriesAndAPosterOpensDetail() {
        // With category 1 hidden and category 3 pinned, only Family and Drama follow the fixed
        // rows, in that order.
        Store.putSet("hidden_movie", setOf("1")); Store.putSet("pinned_movie", setOf("3"))
        val a = browse("movie")
        a.byText("Drama")
        assertEquals(listOf("MOVIES", "Sort", "Pin Category", "Hide Category", "Search", "Favorites", "History", "Continue", "Latest", "Family", "Drama"),
            a.texts().filter { it !in names && it != "NOT FOUND" })
        a.click("Drama")
        waitFor("the category's grid") { shown(a) == listOf("Night Train", "Quiet Sea") }
        a.click("Night Train")
        val i = nextStarted(a)!!
        assertEquals(DetailActivity::class.java.name, i.component!!.className)
        // Clicking the poster starts Detail with the item as JSON, here id 102.
        assertEquals("102", Item.fromJson(JSONObject(i.getStringExtra("item")!!)).id)
    }

    @Test fun postersLoadThroughGlideOrShowNotFound() {
        val a = browse("movie")
        a.click("Latest")
        // Each card holds an ImageView tagged img and a view tagged nf. Quiet Sea and Night Train
        // show nf, while The Long Road gets a loaded image.
        waitFor("the latest movies") { shown(a) == listOf("Quiet Sea", "The Long Road", "Night Train") }
        val cards = a.window.decorView.all(TextView::class.java).filter { it.text in names }.associate { it.text.toString() to it.parent as View }
        fun notFound(n: String) = cards[n]!!.findViewWithTag<View>("nf").visibility == View.VISIBLE
        waitFor("posters") { notFound("Quiet Sea") && cards["The Long Road"]!!.findViewWithTag<android.widget.ImageView>("img").drawable != null }
        assertTrue(notFound("Night Train")); assertFalse(notFound("The Long Road"))
    }

    @Test fun searchFavoritesHistoryContinueAndSort() {
        // Setting Store.kb to system makes Search open a dialog holding an EditText.
        Store.kb = "system"
        val movie = item("movie", "101")
        Store.toggleFav(movie); Store.addHistory(item("movie", "103"))
        Store.saveProg("movie:102", 40_000, 100_000, item = item("movie", "102"))
        val a = browse("movie")
        // Saved progress makes Continue the first row shown. The search text is trimmed and
        // matched without regard to case, and Z-A reverses the Drama grid, putting Quiet Sea
        // before Night Train.
        waitFor("Continue selected first") { shown(a) == listOf("Night Train") }
        a.click("Favorites"); waitFor("favorites") { shown(a) == listOf("The Long Road") }
        a.click("History"); waitFor("history") { shown(a) == listOf("Quiet Sea") }
        a.click("Latest"); waitFor("latest") { shown(a).size == 3 }
        a.click("Search")
        dialog()!!.window!!.decorView.all(EditText::class.java).single().setText("  night ")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor("search hits") { shown(a) == listOf("Night Train") }
        a.click("Drama"); waitFor("drama") { shown(a) == listOf("Night Train", "Quiet Sea") }
        a.click("Sort"); pick("Z-A")
        waitFor("sorted") { shown(a) == listOf("Quiet Sea", "Night Train") }
    }

    @Test fun aCategoryPickedWhileLatestWaitsForTheListKeepsItsGrid() {
        Store.kb = "system"
        // The request for the movie list is held until gate counts down, so Latest stays on
        // Loading while Drama is picked.
        val gate = holdApi("items_movie")
        val a = browse("movie")
        a.click("Latest"); a.byText("Loading...")
        a.click("Drama"); waitFor("drama") { shown(a) == listOf("Night Train", "Quiet Sea") }
        gate.countDown()
        // Search is clicked until its dialog opens once the held list has arrived. The Drama grid
        // must still be shown afterwards, not replaced by Latest.
        waitFor("the full list") { a.click("Search"); dialog() != null }
        dialog()!!.dismiss(); idle()
        assertEquals(listOf("Night Train", "Quiet Sea"), shown(a))
    }

    @Test fun pinAndHideTheSelectedCategory() {
        val a = browse("series")
        a.byText("Drama Series")
        // Pin with a fixed row selected only shows a toast. Pinning Comedy stores id 2 and moves
        // it ahead of Drama; hiding Drama stores id 1 and removes it.
        a.click("Favorites"); a.click("Pin Category"); assertEquals("Select a category first", toast())
        a.click("Comedy Series"); a.click("Pin Category")
        assertEquals(setOf("2"), Store.strSet("pinned_series"))
        waitFor("pinned first") { a.texts().indexOf("Comedy Series") < a.texts().indexOf("Drama Series") }
        a.click("Drama Series"); a.click("Hide Category")
        assertEquals(setOf("1"), Store.strSet("hidden_series"))
        waitFor("hidden") { "Drama Series" !in a.texts() }
    }

    @Test fun movieDetailShowsInfoPlaysAndKeepsMyList() {
        val a = detail(item("movie", "101"))
        // Genre, year and duration are joined by a dot, and the 16+ age reads as 16 through
        // ageNumber.
        a.byText("Action, Adventure  ●  2021  ●  1h45m")
        a.byText("A courier crosses the desert with a parcel nobody may open.")
        a.byText("Some material may not be suitable for children under 16.")
        a.click("Add to My List"); assertTrue(Store.isFav(item("movie", "101")))
        a.click("Remove from My List"); assertFalse(Store.isFav(item("movie", "101")))
        a.click("Trailer")
        // The trailer key opens a YouTube watch address. Play queues only this movie, starting
        // from 0 with age 16+, and adds it to history.
        assertEquals("https://www.youtube.com/watch?v=abc123XYZ", nextStarted(a)!!.dataString)
        a.click("Play")
        assertEquals(PlayerActivity::class.java.name, nextStarted(a)!!.component!!.className)
        assertEquals(listOf("101"), Queue.items.map { it.id }); assertEquals(0L, Queue.startMs); assertEquals("16+", Queue.age)
        assertEquals("The Long Road", Store.history("movie").first().name)
    }

    @Test fun detailResumeStartOverAndNoTrailer() {
        val night = item("movie", "102")
        Store.saveProg("movie:102", 65_000, 100_000, item = night)
        val a = detail(night)
        // 65 000 of 100 000 ms shows as 01:05 / 01:40. Start over queues from 0, and Resume queues
        // from 65 000.
        a.byText("Stopped at 01:05 / 01:40")
        a.byText("Drama  ●  2019  ●  1h45m")
        a.click("Start over"); assertEquals(0L, Queue.startMs)
        a.click("Resume  01:05"); assertEquals(65_000L, Queue.startMs)
        a.click("Trailer"); assertEquals("No trailer", toast())
        // At 96 000 of 100 000 ms the detail screen offers plain Play again.
        Store.saveProg("movie:102", 96_000, 100_000, item = night)
        detail(night).byText("Play")
    }

    @Test fun seriesDetailOffersTheNextEpisodeAndOpensEpisodes() {
        val series = item("series", "201")
        // Series progress that finished S1: E3 offers S2: E1. Choosing it queues all five episodes
        // at index 3, with the series, its title and age 12.
        Store.saveProg("series:201", 2_700_000, 2_700_000, "303", "S1: E3", series)
        val a = detail(series)
        a.byText("Next: S2: E1"); a.byText("Finished S1: E3")
        a.click("Next: S2: E1")
        waitFor("the player") { Queue.index == 3 }
        assertEquals(listOf("301", "302", "303", "311", "312"), Queue.items.map { it.id })
        assertEquals("201", Queue.series!!.id); assertEquals("Desert Story", Queue.title); assertEquals("12", Queue.age)
        a.click("Episodes")
        assertEquals(EpisodesActivity::class.java.name, nextStarted(a)!!.component!!.className)
    }

    @Test fun seasonsEpisodesAndTheirLabels() {
        val series = item("series", "201")
        Store.saveProg("ep:301", 2_700_000, 2_700_000)
        Store.saveProg("ep:302", 600_000, 2_700_000)
        val a = episodes(series)
        // Season 1 is shown first. ep:301, played to its end, reads Watched, and ep:302 at 600 000
        // of 2 700 000 ms reads 10:00 / 45:00. Season 2 titles appear only after Season 2 is
        // picked.
        a.byText("Season 1"); a.byText("2020  •  2 Seasons"); a.byText("3 Episodes")
        waitFor("the episodes") { a.texts().containsAll(listOf("Watched", "Stopped at 10:00 / 45:00", "(45m)")) }
        assertFalse(a.texts().contains("Desert Story - S2E1 - New Roads"))
        a.click("Season 2")
        a.byText("Desert Story - S2E1 - New Roads")
        a.click("Desert Story - S2E2 - Home")
        assertEquals(PlayerActivity::class.java.name, nextStarted(a)!!.component!!.className)
        // Playing S2E2 queues all five episodes with the index at 4.
        assertEquals(4, Queue.index); assertEquals(5, Queue.items.size)
    }

    @Test fun episodesOpenAtTheSavedSeasonAndResume() {
        val series = item("series", "201")
        Store.saveProg("series:201", 2_700_000, 2_700_000, "303", "S1: E3", series)
        Store.saveProg("ep:311", 60_000, 2_700_000)
        val a = episodes(series)
        // Series progress at S1: E3 opens the screen with Season 2 selected, and its first episode
        // starts from its own saved 60 000 ms.
        waitFor("season 2 selected") { a.byText("Season 2").parent.let { (it as View).isSelected } }
        a.click("Desert Story - S2E1 - New Roads")
        assertEquals(3, Queue.index); assertEquals(60_000L, Queue.startMs)
    }
}
