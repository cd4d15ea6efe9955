package com.elneren.cast

/** Extended metadata for an item. All fields default to empty strings. */
data class Info(
    val plot: String = "",
    val genre: String = "",
    val year: String = "",
    val duration: String = "",
    val age: String = "",
    val backdrop: String = "",
    val trailer: String = "",
    val cover: String = ""
)
