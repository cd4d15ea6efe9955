package com.elneren.cast

/* ---------- sport ---------- */
data class RawMatch(val league: String, val home: String, val away: String, val time: String,
                    val score: String, val channel: String, val status: String)
