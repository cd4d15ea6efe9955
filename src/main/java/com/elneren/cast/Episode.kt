/*
 * Immutable record whose equality and copy cover all seven constructor fields.
 */
package com.elneren.cast

data class Episode(val id: String, val title: String, val ext: String, val season: Int, val num: Int, val image: String, val duration: String)
