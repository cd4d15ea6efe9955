/*
 * Defines a playable entry that round-trips through org.json. toJson writes every field under a
 * fixed key, and fromJson reads the same keys back with opt getters, so missing keys become empty
 * strings, zero or false.
 */
package com.elneren.cast

import org.json.JSONObject

/** A playable unit. key = "type:id". */
data class Item(
    val type: String,
    val id: String,
    val name: String,
    val icon: String = "",
    val cat: String = "",
    val num: Int = 0,
    val ext: String = "",
    val added: Long = 0,
    val epgId: String = "",
    val arch: Boolean = false
) {
    /**
     * Joins type and id with a colon, so type "live" and id "42" give "live:42". A colon inside id
     * is not escaped.
     */
    val key get() = "$type:$id"

    /**
     * epgId is written under "epg", and fromJson must read that same key.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("type", type).put("id", id).put("name", name).put("icon", icon)
        .put("cat", cat).put("num", num).put("ext", ext).put("added", added).put("epg", epgId)
        .put("arch", arch)

    companion object {
        fun fromJson(o: JSONObject) = Item(
            o.optString("type"), o.optString("id"), o.optString("name"), o.optString("icon"),
            o.optString("cat"), o.optInt("num"), o.optString("ext"), o.optLong("added"),
            o.optString("epg"), o.optBoolean("arch")
        )
    }
}
