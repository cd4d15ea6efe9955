/*
 * A playback progress record with derived completion and resume flags.
 */
package com.elneren.cast

/* ---------- models ---------- */

data class Prog(val key: String, val pos: Long, val dur: Long, val ts: Long, val epId: String,
                val label: String, val item: Item?) {
    /**
     * With dur 100000, the record is done from pos 95000; an unknown or zero dur is never done.
     */
    val done get() = dur > 0 && pos >= dur * 0.95
    val resumable get() = pos > 30_000 && !done
}
