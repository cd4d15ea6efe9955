/*
 * Fills the banner from EPG entries: entry 0 gives title and progress, entry 1 the next title.
 */
package com.elneren.cast

/** Channel banner: now playing + progress + next. Skips the update when the queue
 *  no longer points at the requested item. */
suspend fun PlayerActivity.loadBanner(item: Item) {
    val e = Api.epg(item.id)
    // The EPG call suspends, so the queue may have moved on; stale results are dropped.
    if (Queue.items.getOrNull(Queue.index)?.id != item.id) return
    if (e.isEmpty()) return
    bNow.text = e[0].first
    val now = System.currentTimeMillis() / 1000
    // Duration floors at 1 to avoid division by zero; start 100, end 200, now 150 gives 50.
    val dur = (e[0].third.toLong() - e[0].second.toLong()).coerceAtLeast(1)
    bProg.progress = (((now - e[0].second.toLong()) * 100) / dur).toInt().coerceIn(0, 100)
    if (e.size > 1) bNext.text = L("Next") + ": " + e[1].first
}
