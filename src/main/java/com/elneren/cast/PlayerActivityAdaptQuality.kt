/*
 * Fetches the live list, then switches to a lower sibling of the current item, or calls
 * boostBuffer when none exists.
 */
package com.elneren.cast

/** Switches to a lower-quality sibling of the current channel, or enlarges the buffer when there is none. */
suspend fun PlayerActivity.adaptQuality(cur: Item) {
    // A failed fetch becomes an empty list instead of throwing.
    val items = try { Api.items("live") } catch (e: Exception) { emptyList() }
    val lower = Quality.lowerSibling(cur, items)
    if (lower == null) boostBuffer()
    else switchTo(lower, L("Slow network - switched to") + " " + Quality.label(lower.name))
}
