/*
 * Each test feeds fixed inputs to a shared rule and checks the exact output. The rules are the
 * Prog flags, Quality, ChanMatch, SportParser, TimeZones.jordan and the list helpers (sortItems,
 * normSearch, posterUrl, fmtMs). The tests share no state and can run in any order.
 */
package com.elneren.cast

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules that need no Android host: progress, quality, channel matching, the sport page, times, lists. */
class RulesTest {
    /**
     * Only position and duration vary here, so the done and resumable flags are checked against
     * these two values alone.
     */
    private fun prog(pos: Long, dur: Long) = Prog("movie:1", pos, dur, 0, "", "", null)

    @Test fun progressIsDoneFrom95PercentAndResumablePastThirtySeconds() {
        // The done boundary sits at exactly 95%: 95000 of 100000 is done, and one millisecond less
        // is not.
        assertTrue(prog(95_000, 100_000).done); assertFalse(prog(94_999, 100_000).done)
        // A zero duration never counts as done, even when the position is past it.
        assertFalse(prog(5_000, 0).done)
        // Resumable needs strictly more than 30000 ms, so 30000 itself is not resumable.
        assertTrue(prog(30_001, 100_000).resumable); assertFalse(prog(30_000, 100_000).resumable)
        // A done position of 96% is not resumable even though it is past 30 s.
        assertFalse(prog(96_000, 100_000).resumable)
    }

    @Test fun qualityBaseRankAndLowerSibling() {
        // The base name is lowercased, its quality tag is dropped and a hyphen becomes a space, so
        // both spellings meet.
        assertEquals("cast news", Quality.base("Cast News FHD")); assertEquals("cast news", Quality.base("Cast-News 4K"))
        // Ranks run 4K/UHD 4, FHD/1080p 3, HD or no tag 2, SD/480 1, LOW 0. A name carrying both
        // 4K and 1080 still ranks 4.
        assertEquals(listOf(4, 4, 3, 3, 2, 2, 1, 1, 0, 4),
            listOf("X 4K", "X UHD", "X FHD", "X 1080p", "X HD", "X", "X SD", "X 480", "X LOW", "X 4K 1080").map { Quality.rank(it) })
        val uhd = Item("live", "1", "Cast News 4K", cat = "1")
        val all = listOf(uhd, Item("live", "2", "Cast News SD", cat = "1"), Item("live", "3", "Cast News FHD", cat = "1"),
            Item("live", "4", "Cast News HD", cat = "2"), Item("live", "5", "Other News HD", cat = "1"))
        // For the 4K entry the result is id 3 (FHD, rank 3), the highest rank below 4 among items
        // sharing its base. SD and HD rank lower, and "Other News" has another base.
        assertEquals("3", Quality.lowerSibling(uhd, all)!!.id)
        // The SD entry gets null because no item with its base ranks below 1.
        assertNull(Quality.lowerSibling(all[1], all))
        // A name that is only a quality tag finds no sibling, even beside an "SD" item.
        assertNull(Quality.lowerSibling(Item("live", "6", "HD", cat = "1"), all + Item("live", "7", "SD", cat = "1")))
        assertEquals("FHD", Quality.label("Cast News 1080"))
    }

    @Test fun chanMatchUsesAliasesWholeChannelNumbersAndACap() {
        val all = listOf(Item("live", "1", "beIN Sports 1 HD"), Item("live", "2", "beIN Sports 10 HD"),
            Item("live", "3", "beIN SPORTS 2"), Item("live", "4", "AD Sport 1"), Item("live", "5", "Alkass One"))
        // The Arabic alias matches "beIN Sports 1" but not "10", since channel numbers match
        // whole.
        assertEquals(listOf("1"), ChanMatch.find("بي ان سبورت 1", all).map { it.id })
        // The query splits on "/" and ",", and results come in query order with the repeated name
        // kept once.
        assertEquals(listOf("3", "1"), ChanMatch.find("beIN Sports 2 / beIN Sports 1, beIN Sports 2", all).map { it.id })
        assertEquals(listOf("5"), ChanMatch.find("الكأس", all).map { it.id })
        assertTrue(ChanMatch.find("HD 1", all).isEmpty())
        // Thirty matching items are capped at 25 results.
        assertEquals(25, ChanMatch.find("sport", (1..30).map { Item("live", "$it", "Sport $it") }).size)
    }

    @Test fun sportParserReadsLeaguesAndMatchesFromAPage() {
        val page = """
            <a href="/tour/MC_MatcheDetails">الدوري المصري الدوري المصري</a>
            <a class="m" href="/match/1/MC_MatcheDetails"><div>انتهت</div><div>بي ان سبورت 1</div><div>الأهلي</div><span>20:00 2-1</span><div>الزمالك</div></a>
            <a href="/x/MC_MatcheDetails"><p>لم تبدأ</p><p>الجولة 5</p><p>SSC 1</p><p>الهلال</p><p>1</p><p>0</p><p>22:30</p><p>النصر</p></a>
            <a href="/other"><b>A</b><b>20:00</b><b>B</b></a>
            <a href="/y/MC_MatcheDetails">Cup Final</a>
            <a href="/match/9/MC_MatcheDetails"><b>Brighton &amp; Hove</b><script>var t="10:00"</script><b>18:00</b><b>Team&#32;Y</b></a>
            <a href="/match/10/MC_MatcheDetails"><b>18:00</b><b>Team Y</b></a>
        """
        // The league comes from the tour link with its doubled text halved, and the plain "Cup
        // Final" link names the league for the links after it. Links without MC_MatcheDetails are
        // skipped, "2-1" becomes "2:1", and the not-started match keeps an empty score. Script
        // text and entities do not leak into names, and the one-team link is dropped.
        assertEquals(listOf(
            RawMatch("الدوري المصري", "الأهلي", "الزمالك", "20:00", "2:1", "بي ان سبورت 1", "انتهت"),
            RawMatch("الدوري المصري", "الهلال", "النصر", "22:30", "", "SSC 1", "لم تبدأ"),
            RawMatch("Cup Final", "Brighton & Hove", "Team Y", "18:00", "", "", "")), SportParser.parse(page))
    }

    @Test fun jordanTimeFollowsEgyptSummerTime() {
        // In winter Jordan is one hour ahead (21:00 becomes 22:00); in summer both clocks agree.
        assertEquals("22:00", TimeZones.jordan("2026-12-17", "21:00"))
        assertEquals("21:00", TimeZones.jordan("2026-07-01", "21:00"))
        // 2026: summer from Friday 24 April to Thursday 29 October, both included
        assertEquals("21:00", TimeZones.jordan("2026-04-24", "21:00")); assertEquals("22:00", TimeZones.jordan("2026-04-23", "21:00"))
        assertEquals("21:00", TimeZones.jordan("2026-10-29", "21:00")); assertEquals("22:00", TimeZones.jordan("2026-10-30", "21:00"))
        // Crossing midnight appends " +1": 23:30 plus one hour gives 00:30 +1.
        assertEquals("00:30 +1", TimeZones.jordan("2026-12-17", "23:30"))
        // A time not in HH:mm form, or an empty date, is returned unchanged.
        assertEquals("9pm", TimeZones.jordan("2026-12-17", "9pm")); assertEquals("21:00", TimeZones.jordan("", "21:00"))
    }

    @Test fun listSortsSearchKeysPostersAndDurations() {
        val l = listOf(Item("movie", "1", "beta", added = 2), Item("movie", "2", "Alpha", added = 1), Item("movie", "3", "gamma", added = 3))
        // Mode 1 sorts by title ignoring case, giving Alpha, beta, gamma.
        assertEquals(listOf("2", "1", "3"), sortItems(l, 1).map { it.id })
        // Mode 2 puts the highest added value first.
        assertEquals(listOf("3", "1", "2"), sortItems(l, 2).map { it.id })
        assertEquals(listOf("3", "1", "2"), sortItems(l, 3).map { it.id })
        // Mode 0 keeps the input order.
        assertEquals(l, sortItems(l, 0))
        // Diacritics and the tatweel are stripped, and alef forms are unified before comparing.
        assertEquals(normSearch("احمد"), normSearch("أَحْمَـد"))
        // Alef maksura becomes ya, ta marbuta becomes ha, and Latin letters are lowercased.
        assertEquals("علي مدرسه", normSearch("على مدرسة")); assertEquals("abc", normSearch("ABC"))
        // Any TMDB size segment is rewritten to w342; other hosts pass through untouched.
        assertEquals("https://image.tmdb.org/t/p/w342/a.jpg", posterUrl("https://image.tmdb.org/t/p/original/a.jpg"))
        assertEquals("https://image.tmdb.org/t/p/w342/b.jpg", posterUrl("https://image.tmdb.org/t/p/w600_and_h900_bestv2/b.jpg"))
        assertEquals("http://cast.example/p/original/a.jpg", posterUrl("http://cast.example/p/original/a.jpg"))
        // Hours appear only from one hour up: 3725000 ms is 1 h 2 min 5 s.
        assertEquals("1:02:05", fmtMs(3_725_000)); assertEquals("01:05", fmtMs(65_000))
    }
}
