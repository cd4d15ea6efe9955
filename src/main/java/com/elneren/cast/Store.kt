/*
 * Keeps settings and saved lists in one private SharedPreferences file. Scalar settings read or
 * write their key on every access and fall back to a default while the key is absent. Playlists,
 * favorites, history and watch progress are JSON strings. Each read parses the whole string and
 * each save rewrites it whole, so a returned list reaches storage only through its save call.
 */
package com.elneren.cast

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object Store {
  private lateinit var sp: SharedPreferences
  /**
   * Must run before any other member, since sp is lateinit and throws if read first.
   */
  fun init(c: Context) { sp = c.getSharedPreferences("max", Context.MODE_PRIVATE) }

  /**
   * Held in memory only and never written to preferences; it feeds k.
   */
  var autoFit = 1f
  fun playlists(): MutableList<Playlist> {
    val a = JSONArray(sp.getString("pls", "[]"))
    // Each object uses the keys n, u and p; optString turns a missing key into an empty string.
    return (0 until a.length()).map { val o = a.getJSONObject(it)
      Playlist(o.optString("n"), o.optString("u"), o.optString("p")) }.toMutableList()
  }
  fun savePlaylists(l: List<Playlist>) {
    val a = JSONArray(); l.forEach { a.put(JSONObject().put("n", it.name).put("u", it.user).put("p", it.pass)) }
    sp.edit().putString("pls", a.toString()).apply()
  }
  var current: Int
    get() = sp.getInt("cur", 0)
    set(v) { sp.edit().putInt("cur", v).apply() }

  // ---- server addresses ----
  var host: String
    get() = sp.getString("host", "http://media-host.example") ?: "http://media-host.example"
    set(v) { sp.edit().putString("host", v).apply() }
  var liveExt: String
    get() = sp.getString("lext", "m3u8") ?: "m3u8"
    set(v) { sp.edit().putString("lext", v).apply() }

  // ---- player controls ----
  var engine: String
    get() = sp.getString("engine", "auto") ?: "auto"
    set(v) { sp.edit().putString("engine", v).apply() }
  /**
   * Stored inverted under ff_off, so an absent key reads as enabled.
   */
  var ffmpeg: Boolean
    get() = !sp.getBoolean("ff_off", false)
    set(v) { sp.edit().putBoolean("ff_off", !v).apply() }
  var preload: Boolean
    get() = sp.getBoolean("preload", true)
    set(v) { sp.edit().putBoolean("preload", v).apply() }

  // ---- watch progress / resume + remembered episode ----
  private fun progMap(): JSONObject = JSONObject(sp.getString("prog", "{}") ?: "{}")
  private fun toProg(key: String, o: JSONObject) = Prog(key, o.optLong("pos"), o.optLong("dur"), o.optLong("ts"),
    o.optString("ep"), o.optString("label"), o.optJSONObject("item")?.let { Item.fromJson(it) })
  /**
   * Replaces any existing entry for the same key and stamps it with the current time, which drives
   * both pruning and the newest-first order of progList. For example, a 401st entry triggers
   * removal of the 51 entries with the smallest ts.
   */
  fun saveProg(key: String, pos: Long, dur: Long, epId: String = "", label: String = "", item: Item? = null) {
    val m = progMap()
    m.put(key, JSONObject().put("pos", pos).put("dur", dur).put("ts", System.currentTimeMillis())
      .put("ep", epId).put("label", label).also { if (item != null) it.put("item", item.toJson()) })
    // past 400 entries, drop the oldest so that 350 remain
    if (m.length() > 400) m.keys().asSequence().toList().sortedBy { m.getJSONObject(it).optLong("ts") }
      .take(m.length() - 350).forEach { m.remove(it) }
    sp.edit().putString("prog", m.toString()).apply()
  }
  fun prog(key: String): Prog? = progMap().optJSONObject(key)?.let { toProg(key, it) }
  // type: "series" = every series entry with a saved item, others = only resumable entries; newest first
  fun progList(type: String): List<Prog> {
    // Keys are matched as type followed by a colon, and entries without a saved item are always
    // skipped, even for series.
    val m = progMap()
    return m.keys().asSequence().filter { it.startsWith("$type:") }.map { toProg(it, m.getJSONObject(it)) }
      .filter { it.item != null && if (type == "series") true else it.resumable }
      .sortedByDescending { it.ts }.toList()
  }

  // interface language: "auto" follows the system locale; "ar" forces Arabic
  var lang: String
    get() = sp.getString("lang", "auto") ?: "auto"
    set(v) { sp.edit().putString("lang", v).apply() }
  /**
   * True when Arabic is forced, or when lang is auto and the default locale's language code is ar.
   */
  val isAr get() = lang == "ar" || (lang == "auto" && java.util.Locale.getDefault().language == "ar")

  // runtime scale: user UI size preference * auto-fit factor
  val k: Float get() = uiScale * autoFit
  var sportTz: String
    get() = sp.getString("sport_tz", "eg") ?: "eg"
    set(v) { sp.edit().putString("sport_tz", v).apply() }
  var kb: String
    get() = sp.getString("kb", "auto") ?: "auto"
    set(v) { sp.edit().putString("kb", v).apply() }
  var uiPercent: Int
    get() = sp.getInt("ui_pct", 100)
    set(v) { sp.edit().putInt("ui_pct", v).apply() }
  /**
   * For example, uiPercent 125 gives 1.25, and with autoFit 0.8 k becomes 1.0.
   */
  val uiScale: Float get() = uiPercent / 100f

  // ---- auto quality + video aspect mode ----
  var autoQuality: Boolean
    get() = sp.getBoolean("auto_q", false)
    set(v) { sp.edit().putBoolean("auto_q", v).apply() }
  var aspect: Int
    get() = sp.getInt("aspect", 0)
    set(v) { sp.edit().putInt("aspect", v).apply() }

  // ---- generic string sets ----
  fun strSet(key: String): MutableSet<String> = HashSet(sp.getStringSet(key, emptySet()) ?: emptySet())
  /**
   * Copies the set before storing, so later changes to the caller's set do not reach preferences.
   */
  fun putSet(key: String, s: Set<String>) { sp.edit().putStringSet(key, HashSet(s)).apply() }
  fun clear(key: String) { sp.edit().remove(key).apply() }

  /**
   * Shared by favorites and history; Item.fromJson decodes each element.
   */
  private fun list(key: String): MutableList<Item> {
    val a = JSONArray(sp.getString(key, "[]"))
    return (0 until a.length()).map { Item.fromJson(a.getJSONObject(it)) }.toMutableList()
  }
  private fun saveList(key: String, l: List<Item>) {
    val a = JSONArray(); l.forEach { a.put(it.toJson()) }
    sp.edit().putString(key, a.toString()).apply()
  }

  // favorites filtered by type
  fun favs(type: String) = list("fav").filter { it.type == type }
  fun isFav(i: Item) = list("fav").any { it.key == i.key }
  /**
   * Items match by key: a present item is removed and false is returned; otherwise the item is
   * inserted first and true is returned.
   */
  fun toggleFav(i: Item): Boolean {
    val l = list("fav"); val idx = l.indexOfFirst { it.key == i.key }
    return if (idx >= 0) { l.removeAt(idx); saveList("fav", l); false } else { l.add(0, i); saveList("fav", l); true }
  }

  fun history(type: String) = list("hist").filter { it.type == type }
  /**
   * Moves the item to the front with no duplicate keys, then trims the tail so at most the 80
   * newest entries remain.
   */
  fun addHistory(i: Item) {
    val l = list("hist"); l.removeAll { it.key == i.key }; l.add(0, i)
    while (l.size > 80) l.removeAt(l.size - 1); saveList("hist", l)
  }
}
