/*
 * Immutable value holding a playlist name, user and pass.
 */
package com.elneren.cast

data class Playlist(val name: String, val user: String, val pass: String)
