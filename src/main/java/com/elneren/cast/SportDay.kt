package com.elneren.cast

/** يوم واحد مع مبارياته */
data class SportDay(
    val label: String,
    val date: String,
    val today: Boolean,
    val matches: List<Match>
)
