package com.elneren.cast

/** A category of live channels, movies or series: its panel id and display name. */
data class Cat(val id: String, val name: String)
