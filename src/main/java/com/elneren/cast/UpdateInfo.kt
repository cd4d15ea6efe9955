/*
 * Holds one update record: version code, name, URL, notes and a force flag.
 */
package com.elneren.cast

data class UpdateInfo(val code: Int, val name: String, val url: String, val notes: String, val force: Boolean)
