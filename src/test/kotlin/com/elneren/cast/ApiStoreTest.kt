/*
 * Checks how Api reads the stub panel and how Store keeps progress, favorites and history, with
 * each test run after resetApp and signIn. Tests call Api.clear and change Api.host or Api.pass so
 * that a result can be traced to memory, a cached file or a fresh request.
 */
package com.elneren.cast

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the jobs rest on in Api (against the stub panel) and Store. */
@RunWith(RobolectricTestRunner::class)
class ApiStoreTest {
    @Before fun setUp() { resetApp(); signIn() }

    private val img = "http://panel.example/img/"

    /**
     * 101 fills all eight fields, 102 lacks age, backdrop and trailer, and 103 has only plot,
     * genre and year. An id the panel does not know gives an empty Info.
     */
    @Test fun parseInfoFallsBackAcrossTheKnownKeys() {
        assertEquals(Info("A courier crosses the desert with a parcel nobody may open.", "Action, Adventure", "2021", "1h45m", "16+",
            img + "backdrop1.png", "abc123XYZ", img + "poster1.png"), runBlocking { Api.vodInfo("101") })
        assertEquals(Info("Strangers share a compartment on the last train north.", "Drama", "2019", "1h45m", "", "", "", img + "poster2.png"),
            runBlocking { Api.vodInfo("102") })
        assertEquals(Info("A lighthouse keeper and a storm.", "Drama", "2023"), runBlocking { Api.vodInfo("103") })
        assertEquals(Info(), runBlocking { Api.vodInfo("999") })
        val (series, eps) = runBlocking { Api.seriesInfo("201") }
        // Series 201 has three season 1 episodes followed by two of season 2, and epItems labels
        // the fourth one S2: E1.
        assertEquals(listOf("2020", "45m", "12", img + "backdrop1.png"), listOf(series.year, series.duration, series.age, series.backdrop))
        assertEquals(listOf(1 to 1, 1 to 2, 1 to 3, 2 to 1, 2 to 2), eps.map { it.season to it.num })
        assertEquals("S2: E1", Api.epItems(eps)[3].cat)
    }

    @Test fun itemsByCatFiltersTheFullListOnceItIsInMemory() {
        // Once the full live list is loaded, category 2 is answered from memory even with the host
        // unreachable. After Api.clear the same call has to reach the host, so it throws.
        runBlocking { Api.items("live") }
        Api.host = "http://nowhere.example"
        assertEquals(listOf("21", "22", "23", "24"), runBlocking { Api.itemsByCat("live", "2") }.map { it.id })
        Api.clear()
        assertThrows(Exception::class.java) { runBlocking { Api.itemsByCat("live", "2") } }
    }

    @Test fun cachedListsReuseAFreshFileAndFallBackToAStaleOne() {
        runBlocking { Api.cats("live") }
        // Rewriting the cached file means the next result shows whether it came from disk.
        val f = Api.cacheDir!!.listFiles()!!.single { it.name.endsWith("_cats_live.json") }
        f.writeText("""[{"category_id":"9","category_name":"From disk"}]""")
        Api.clear()
        assertEquals(listOf(Cat("9", "From disk")), runBlocking { Api.cats("live") })
        // At four hours old the file no longer stops a fetch. With a wrong password the fetch
        // fails and the stale file is still returned; with the right one, the panel's list
        // replaces it.
        f.setLastModified(System.currentTimeMillis() - 4 * 3600_000L)
        Api.clear(); Api.pass = "wrong"
        assertEquals(listOf(Cat("9", "From disk")), runBlocking { Api.cats("live") })
        Api.clear(); Api.pass = "demo"
        assertEquals("News", runBlocking { Api.cats("live") }.first().name)
    }

    @Test fun sportFallsBackToSportJsonAfterTheScrape() {
        // With sportUrl at an address the stub does not serve, the three days still come back.
        // With Api.host unreachable as well, sport throws.
        Api.sportUrl = "http://cast.example/none.json"
        val days = runBlocking { Api.sport() }
        assertEquals(listOf("Yesterday", "Today", "Tomorrow"), days.map { it.label })
        assertEquals(listOf(false, true, false), days.map { it.today })
        assertEquals("Ali", days[0].matches.single().comm)
        Api.host = "http://nowhere.example"
        assertThrows(Exception::class.java) { runBlocking { Api.sport() } }
    }

    @Test fun loginAcceptsKnownAccountsOnly() {
        assertFalse(runBlocking { Api.login("demo", "wrong") })
        assertTrue(runBlocking { Api.login("trial", "trial") })
        // A refresh with a wrong password gives null.
        assertEquals(Account(Api.account!!.exp, "Active", "1", "", true), Api.account)
        Api.pass = "wrong"
        assertNull(runBlocking { Api.refreshAccount() })
    }

    @Test fun saveProgKeepsTheNewest350PastFourHundred() {
        // 401 saves pass 400, and the list is cut to the newest 350: keys 0 to 50 are dropped and
        // 51 to 400 stay.
        for (i in 0..400) { Store.saveProg("movie:$i", 1, 2); idle(1) }
        val raw = RuntimeEnvironment.getApplication().getSharedPreferences("max", Context.MODE_PRIVATE).getString("prog", "")
        assertEquals(350, JSONObject(raw!!).length())
        assertNull(Store.prog("movie:50")); assertNotNull(Store.prog("movie:51")); assertNotNull(Store.prog("movie:400"))
    }

    /**
     * Only movie:1 and movie:8 are listed. movie:2 at 30 s, movie:3 at 95 s of 100 s, movie:4
     * saved without an item and the moviex key are all left out, as is series:6 with zero
     * duration.
     */
    @Test fun progListFiltersByTypeAndOrdersNewestFirst() {
        val m = Item("movie", "1", "A"); val s = Item("series", "5", "S")
        Store.saveProg("movie:1", 40_000, 100_000, item = m); idle(5)
        Store.saveProg("movie:2", 30_000, 100_000, item = m.copy(id = "2"))
        Store.saveProg("movie:3", 95_000, 100_000, item = m.copy(id = "3"))
        Store.saveProg("movie:4", 40_000, 100_000)
        Store.saveProg("moviex:7", 40_000, 100_000, item = m)
        Store.saveProg("series:5", 100_000, 100_000, "9", "S1: E1", s)
        Store.saveProg("series:6", 0, 0)
        idle(5); Store.saveProg("movie:8", 50_000, 100_000, item = m.copy(id = "8"))
        assertEquals(listOf("movie:8", "movie:1"), Store.progList("movie").map { it.key })
        assertEquals(listOf("series:5"), Store.progList("series").map { it.key })
        // Saving movie:1 again puts it ahead of movie:8, so the order follows the latest save.
        Store.saveProg("movie:1", 60_000, 100_000, item = m)
        assertEquals(listOf("movie:1", "movie:8"), Store.progList("movie").map { it.key })
    }

    @Test fun favoritesToggleByKeyAndHistoryKeepsTheEightyNewest() {
        val a = Item("movie", "1", "A"); val b = Item("movie", "2", "B")
        assertTrue(Store.toggleFav(a)); assertTrue(Store.toggleFav(b))
        assertTrue(Store.toggleFav(Item("live", "1", "A")))
        assertEquals(listOf(b, a), Store.favs("movie"))
        // toggleFav returns true when it adds. The live item with id 1 is kept apart from movie 1,
        // and a renamed copy of a still removes it, so favorites are matched by type and id, not
        // by name.
        assertFalse(Store.toggleFav(a.copy(name = "renamed")))
        assertEquals(listOf(b), Store.favs("movie")); assertTrue(Store.isFav(Item("live", "1", "")))
        // 85 movies under a cap of 80 drop ids 1 to 5. Adding 40 again moves it to the front
        // without making a duplicate.
        for (i in 1..85) Store.addHistory(Item("movie", "$i", "M$i"))
        Store.addHistory(Item("movie", "40", "M40"))
        val h = Store.history("movie")
        assertEquals(80, h.size)
        assertEquals(listOf("40", "85", "84"), h.take(3).map { it.id })
        assertEquals(1, h.count { it.id == "40" })
        assertFalse(h.any { it.id == "5" })
    }
}
