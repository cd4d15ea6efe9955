/*
 * Keeps one shared ExoPlayer and item id; release() frees the player and empties its slot.
 */
package com.elneren.cast

import androidx.media3.exoplayer.ExoPlayer

// One-slot passing of a live ExoPlayer instance between activities.
object Handoff {
    var player: ExoPlayer? = null
    var itemId: String = ""

    fun release() {
        player?.release(); player = null
    }
}
