/*
 * Groups stream names that differ only by quality tag and ranks them: 0 for LOW, 1 for SD, 2 for
 * HD, 3 for FHD and 4 for 4K. This is used to find a lower-quality fallback within a category.
 */
package com.elneren.cast

/* ---------- quality ---------- */
object Quality {
    private val tagRe = Regex("""\b(4k|uhd|fhd|hd|sd|low|h265|hevc|50fps|60fps|1080p?|720p?|480p?)\b""", RegexOption.IGNORE_CASE)
    private val k4 = Regex("""\b(4k|uhd)\b"""); private val fhd = Regex("""\bfhd\b|1080"""); private val sd = Regex("""\bsd\b|480"""); private val low = Regex("""\blow\b""")
    /**
     * "Movie FHD" and "Movie 4K" both reduce to "movie", because tags and runs of characters other
     * than a-z, digits or Arabic letters become spaces.
     */
    fun base(n: String): String = n.lowercase().replace(tagRe, " ").replace(Regex("[^a-z0-9\u0600-\u06FF]+"), " ").trim()
    /**
     * The order of checks decides ties: "4k" beats "1080", and "low" is checked before "sd". A
     * name with no tag ranks 2.
     */
    fun rank(n: String): Int { val s = n.lowercase(); return when { k4.containsMatchIn(s) -> 4; fhd.containsMatchIn(s) -> 3; low.containsMatchIn(s) -> 0; sd.containsMatchIn(s) -> 1; else -> 2 } }
    fun label(n: String): String = when (rank(n)) { 4 -> "4K"; 3 -> "FHD"; 2 -> "HD"; 1 -> "SD"; else -> "LOW" }
    fun lowerSibling(cur: Item, all: List<Item>): Item? {
        val b = base(cur.name); if (b.isEmpty()) return null
        // From a rank-4 name, an FHD sibling (3) is chosen over an SD one (1).
        return all.filter { it.id != cur.id && it.cat == cur.cat && base(it.name) == b && rank(it.name) < rank(cur.name) }.maxByOrNull { rank(it.name) }
    }
}
