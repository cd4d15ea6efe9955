package com.elneren.cast

/** Soccer-tab match. */
data class Match(
    val league: String,
    val home: String,
    val away: String,
    val time: String,
    val score: String,
    val channel: String,
    val comm: String
)
