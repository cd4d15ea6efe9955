/*
 * Splits a channel query on comma, slash, bar or Arabic comma and normalizes each part and every
 * item name through the same norm. An item is kept when its name contains every word token of a
 * part and, if the part has a channel number, that number as a whole token. Results are collected
 * across all parts in first-seen order, deduplicated by id and capped at 25.
 */
package com.elneren.cast

import java.util.Locale

object ChanMatch {
    /**
     * Aliases are applied in list order, so multi-word phrases that end in the bare sport word are
     * listed before it; otherwise the bare entry would rewrite them first.
     */
    private val channelAliases = listOf(
        // Arabic -> Latin aliases, used only for matching.
        "بي ان" to "bein", "بي إن" to "bein", "بى ان" to "bein",
        "سبورتس" to "sport", "سبورت" to "sport",
        "أون" to "on", "اون" to "on",
        "ثمانية" to "thmanyah",
        "ماكس" to "max",
        "بلس" to "plus",
        "اس اس سي" to "ssc",
        "الكأس" to "alkass", "الكاس" to "alkass",
        "دبي الرياضية" to "dubai sport",
        "أبوظبي الرياضية" to "abu dhabi sport", "ابوظبي الرياضية" to "abu dhabi sport",
        "الرياضية" to "sport"
    )
    /**
     * These tokens are dropped only from queries, so a query never requires them; item names still
     * keep them.
     */
    private val skip = setOf("hd","fhd","sd","4k","tv","uhd","الاولى","نقل","مباشر")

    private fun norm(s: String): String {
        var r = s.lowercase(Locale.ROOT)
        // Resolve Arabic name aliases only for matching. Display labels stay intact.
        for ((token, en) in channelAliases) r = r.replace(token, " $en ")
        // Arabic letters are kept; everything else outside a-z, 0-9 and space becomes a space.
        return r.replace("sports", "sport")
            .replace(Regex("[^a-z0-9\u0600-\u06FF ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    // Query "beIN Sports 1, beIN Sports 2" -> items whose names contain each query's tokens.
    fun find(chan: String, all: List<Item>): List<Item> {
        val out = ArrayList<Item>()
        for (q in chan.split(Regex("[,/|،]"))) {
            val toks = norm(q).split(" ").filter { it.isNotEmpty() && it !in skip }
            // The last all-digit token becomes the number, e.g. "beIN Sports 1" normalizes to
            // "bein sport 1", giving num "1" and core [bein, sport].
            val num = toks.lastOrNull { tok -> tok.all { c -> c.isDigit() } }
            val core = toks.filter { tok -> !tok.all { c -> c.isDigit() } }
            // A part made only of digits or skip words is ignored rather than matching every item.
            if (core.isEmpty()) continue
            // When a channel number exists, require it as a space-delimited token.
            // This prevents "Sports 1" from matching "Sports 10"/"Sports 11".
            val numReg = num?.let { Regex("(^| )$it( |$)") }
            for (it in all) {
                val n = norm(it.name)
                // This is a plain substring test, so a core token also matches inside a longer
                // word of the name.
                if (!core.all { n.contains(it) }) continue
                if (numReg != null && !numReg.containsMatchIn(n)) continue
                if (out.any { o -> o.id == it.id }) continue
                out.add(it)
            }
        }
        // The cap is applied after all parts are merged, so matches from earlier query parts take
        // the first places.
        return out.take(25)
    }
}
