/*
 * Holds the fixed server base address and the list of app-config addresses.
 */
package com.elneren.cast

object Cfg {
    /** Server base URL. */
    const val HOST = "http://cast.example"
    /** App-config URLs. */
    val CONFIG = listOf(
        "https://raw.githubusercontent.com/example-user/static-file/refs/heads/main/app.json",
        "http://cast.example/app.json",
    )
}
