package com.elneren.cast

/** Account info: expiry, status, connection limits and trial flag. */
data class Account(
    val exp: Long,
    val status: String,
    val maxConn: String,
    val activeConn: String,
    val trial: Boolean,
)
