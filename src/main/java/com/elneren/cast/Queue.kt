/*
 * Shared mutable state for the current play queue and its title details.
 */
package com.elneren.cast

/* ---------- queue ---------- */
object Queue {
    var items: List<Item> = emptyList(); var index = 0; var series: Item? = null; var startMs = 0L; var title = ""; var age = ""
}
