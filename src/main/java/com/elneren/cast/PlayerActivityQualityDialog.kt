/*
 * Appends a label and an action for each sibling stream to the caller's lists, then hands both to
 * showQuality.
 */
package com.elneren.cast

/** Manual quality list: siblings of the current channel in its category sharing its base name. */
suspend fun PlayerActivity.populateQualityOptions(cur: Item, labels: ArrayList<String>, acts: ArrayList<() -> Unit>, h: String) {
    // After a failed fetch, only labels the caller already added are shown.
    val items = try { Api.items("live") } catch (e: Exception) { emptyList() }
    val base = Quality.base(cur.name)
    // An empty base name matches nothing; higher Quality.rank sorts first.
    items.filter { it.cat == cur.cat && it.id != cur.id && base.isNotEmpty() && Quality.base(it.name) == base }
        .sortedByDescending { Quality.rank(it.name) }.forEach { sib ->
            labels.add(Quality.label(sib.name) + "  -  " + sib.name); acts.add { switchTo(sib, null) }
        }
    showQuality(h, labels, acts)
}
