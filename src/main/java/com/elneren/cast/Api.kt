/*
 * Wraps a player_api panel over HTTP. It builds authenticated URLs from the shared host, user and
 * pass fields, fetches JSON, and parses it into Cat, Item, Info, Episode, Account and SportDay
 * values. List endpoints pass through two cache layers: cachedText keeps raw JSON on disk under
 * cacheDir and falls back to a stale copy when a fetch fails, and cached memoizes parsed results
 * in memory per key under a per-key lock. Credentials come from restore, use or login, and only
 * use and login empty the memory cache. resolveHost reads remote config to fill update and
 * sportUrl and to pick a reachable host.
 */
package com.elneren.cast

import android.util.Base64
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object Api {
    /**
     * Shared client with a 15 s connect and 60 s read timeout; resolveHost derives a shorter-lived
     * client from it.
     */
    val http = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    /**
     * Changed by restore and resolveHost; read by every URL builder and mixed into the disk cache
     * file names.
     */
    var host = "http://panel.example"
    var user = ""
    var pass = ""
    /**
     * Set only by resolveHost from a config's "update" object; stays null when no config supplied
     * one.
     */
    var update: UpdateInfo? = null
    /**
     * When null, cachedText skips the disk entirely and always fetches.
     */
    var cacheDir: File? = null

    var account: Account? = null
    /**
     * Parsed results keyed by strings such as "cats_live", "items_movie" or "vod_<id>". It is a
     * synchronized map, so itemsByCat can read it without taking the per-key lock.
     */
    private val cache: MutableMap<String, Any?> = java.util.Collections.synchronizedMap(HashMap())
    /**
     * One lock object per cache key, created on demand and never removed; the map itself is
     * guarded by synchronized(locks).
     */
    private val locks = HashMap<String, Any>()

    // cached list files are reused for 3 hours; older ones are fetched again
    private const val FRESH_MS = 3 * 60 * 60 * 1000L
    /**
     * Order of attempts: a fresh file, then a fetch whose text is written back, then a stale file
     * if the fetch threw, then the fetch error is rethrown. The file name hashes host+user but not
     * pass, so two passwords for the same user on the same host share files.
     */
    private fun cachedText(name: String, fetch: () -> String): String {
        val dir = cacheDir
        val file = if (dir != null) File(dir, "c_" + (host + user).hashCode().toString(16) + "_" + name + ".json") else null
        if (file != null && file.exists() && System.currentTimeMillis() - file.lastModified() < FRESH_MS) {
            // An unreadable fresh file is ignored and the code falls through to a network fetch.
            try { return file.readText() } catch (e: Exception) {}
        }
        return try {
            val text = fetch()
            if (file != null) try { file.writeText(text) } catch (e: Exception) {}
            text
        } catch (e: Exception) {
            // If the stale file also fails to read, the original fetch error is thrown rather than
            // the read error.
            if (file != null && file.exists()) { try { file.readText() } catch (e2: Exception) { throw e } } else throw e
        }
    }

    // wipe memory + disk list caches
    fun clearDisk() {
        // Deletes only files with the "c_" prefix that cachedText uses; other files in cacheDir
        // stay.
        cacheDir?.listFiles()?.forEach { if (it.name.startsWith("c_")) it.delete() }
        clear()
    }

    fun restore() {
        host = Store.host
        // If the stored index is out of range, host is already updated but user and pass keep
        // their old values.
        val p = Store.playlists().getOrNull(Store.current) ?: return
        user = p.user; pass = p.pass
    }

    /**
     * The memory keys do not include the user, so clear() is needed to stop another account's
     * lists from being served.
     */
    fun use(p: Playlist) { user = p.user; pass = p.pass; clear() }
    fun clear() { cache.clear(); Prefetch.reset() }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    /**
     * Any non-2xx status becomes an IOException carrying the code; the body is read fully and use
     * closes the response.
     */
    private fun get(url: String, client: OkHttpClient = http): String =
        client.newCall(Request.Builder().url(url).header("User-Agent", "Max/1.0").build())
            .execute().use { if (!it.isSuccessful) throw IOException("HTTP ${it.code}"); it.body!!.string() }
    /**
     * Credentials are URL-encoded; host is inserted as is.
     */
    private fun base() = "$host/player_api.php?username=${enc(user)}&password=${enc(pass)}"
    private fun call(action: String, extra: String = "") = get(base() + "&action=" + action + extra)
    // optString, but the literal string "null" becomes empty
    private fun JSONObject.optTextOrEmpty(key: String): String = optString(key).let { if (it == "null") "" else it }

    // pull remote config (update info + host list) and pick a reachable server
    suspend fun resolveHost() = withContext(Dispatchers.IO) {
        // callTimeout bounds the whole call to 6 s; newBuilder keeps sharing the base client's
        // connection pool.
        val quick = http.newBuilder().callTimeout(6, TimeUnit.SECONDS).build()
        val candidates = ArrayList<String>()
        // Config URLs are tried in order, and the first one yielding a "hosts" array stops the
        // loop. A config without hosts may still have set update or sportUrl before the loop moves
        // on.
        for (u in Cfg.CONFIG) {
            try {
                val o = JSONObject(get(u, quick))
                o.optJSONObject("update")?.let {
                    update = UpdateInfo(it.optInt("code"), it.optString("name"), it.optString("url"), it.optString("notes"), it.optBoolean("force"))
                }
                // sportUrl is replaced only by a value starting with "http"; otherwise the
                // previous value stays.
                o.optString("sport_url").let { if (it.startsWith("http")) sportUrl = it }
                val arr = o.optJSONArray("hosts") ?: continue
                // Trailing slashes are trimmed so "$h/player_api.php" never gets a double slash.
                for (i in 0 until arr.length()) candidates.add(arr.optString(i).trimEnd('/'))
                break
            } catch (e: Exception) {}
        }
        // The built-in host is always tried last; distinct() drops it if a config already listed
        // it.
        candidates.add("http://panel.example")
        for (h in candidates.distinct()) {
            try {
                get("$h/player_api.php?username=${enc(user)}&password=${enc(pass)}", quick)
                host = h; Store.host = h; return@withContext
            } catch (e: Exception) {}
        }
    }

    suspend fun login(u: String, p: String): Boolean = withContext(Dispatchers.IO) {
        // Credentials are set before the request and remain set even when login returns false.
        user = u; pass = p; clear()
        try {
            // A missing user_info, a network failure or bad JSON all end as false.
            val info = JSONObject(get(base())).optJSONObject("user_info") ?: return@withContext false
            if (info.optString("auth") != "1") return@withContext false
            account = parseAccount(info)
            true
        } catch (e: Exception) { false }
    }

    /**
     * A non-numeric or "null" exp_date becomes 0, and is_trial is true only for "1".
     */
    private fun parseAccount(ui: JSONObject) = Account(
        ui.optTextOrEmpty("exp_date").toLongOrNull() ?: 0,
        ui.optTextOrEmpty("status"), ui.optTextOrEmpty("max_connections"),
        ui.optTextOrEmpty("active_cons"), ui.optTextOrEmpty("is_trial") == "1")

    suspend fun refreshAccount(): Account? = withContext(Dispatchers.IO) {
        try {
            val info = JSONObject(get(base())).optJSONObject("user_info") ?: return@withContext null
            // account is replaced only on success; failures return null and leave the previous
            // account in place.
            if (info.optString("auth") != "1") null else parseAccount(info).also { account = it }
        } catch (e: Exception) { null }
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun <T> cached(k: String, f: () -> T): T = withContext(Dispatchers.IO) {
        // Callers with the same key wait on one lock, so f runs once while other keys proceed in
        // parallel. If f throws, nothing is stored and the next call retries.
        val lock = synchronized(locks) { locks.getOrPut(k) { Any() } }
        synchronized(lock) { cache.getOrPut(k) { f() } as T }
    }

    suspend fun cats(type: String) = cached("cats_$type") {
        // Any type other than "live" or "movie" is treated as series.
        val a = if (type == "live") "get_live_categories" else if (type == "movie") "get_vod_categories" else "get_series_categories"
        // The memory key and the disk file name share "cats_$type", so both layers cache the same
        // list.
        val arr = JSONArray(cachedText("cats_$type") { call(a) })
        ArrayList<Cat>().apply { for (i in 0 until arr.length()) arr.getJSONObject(i).let { add(Cat(it.optTextOrEmpty("category_id"), it.optTextOrEmpty("category_name"))) } }
    }

    suspend fun items(type: String) = cached("items_$type") {
        val a = if (type == "live") "get_live_streams" else if (type == "movie") "get_vod_streams" else "get_series"
        val arr = JSONArray(cachedText("items_$type") { call(a) })
        ArrayList<Item>(arr.length()).apply {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Field mapping by type: series uses series_id, cover and last_modified; live uses
                // stream_id, num, epg_channel_id and tv_archive == 1. Anything else is a movie
                // with stream_id, container defaulting to "mp4" and the "added" timestamp.
                add(if (type == "series") Item("series", o.optTextOrEmpty("series_id"), o.optTextOrEmpty("name"),
                        o.optTextOrEmpty("cover"), o.optTextOrEmpty("category_id"), 0, "",
                        o.optTextOrEmpty("last_modified").toLongOrNull() ?: 0L)
                else if (type == "live") Item("live", o.optTextOrEmpty("stream_id"), o.optTextOrEmpty("name"),
                        o.optTextOrEmpty("stream_icon"), o.optTextOrEmpty("category_id"), o.optInt("num"), "", 0L,
                        o.optTextOrEmpty("epg_channel_id"), o.optInt("tv_archive") == 1)
                else Item("movie", o.optTextOrEmpty("stream_id"), o.optTextOrEmpty("name"),
                        o.optTextOrEmpty("stream_icon"), o.optTextOrEmpty("category_id"), 0,
                        o.optTextOrEmpty("container_extension").ifEmpty { "mp4" },
                        o.optTextOrEmpty("added").toLongOrNull() ?: 0L)
                )
            }
        }
    }

    // when the full list for this type is already in memory, filter it instead of fetching the category
    suspend fun itemsByCat(type: String, catId: String) = (cache["items_$type"] as? List<*>)?.filterIsInstance<Item>()
        ?.filter { it.cat == catId }
        ?: cached("items_${type}_c$catId") {
            // Reached only when the full list is not in memory. The in-memory shortcut above
            // returns an empty list when nothing matches and stores nothing under the per-category
            // key, while this path falls back to the whole list.
            val a = if (type == "live") "get_live_streams" else if (type == "movie") "get_vod_streams" else "get_series"
            // The category is asked of the server and cached on disk and in memory under its own
            // per-category key.
            val arr = JSONArray(cachedText("items_${type}_c$catId") { call(a, "&category_id=$catId") })
            val list = ArrayList<Item>(arr.length()).apply {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(if (type == "series") Item("series", o.optTextOrEmpty("series_id"), o.optTextOrEmpty("name"),
                            o.optTextOrEmpty("cover"), o.optTextOrEmpty("category_id"), 0, "",
                            o.optTextOrEmpty("last_modified").toLongOrNull() ?: 0L)
                    else if (type == "live") Item("live", o.optTextOrEmpty("stream_id"), o.optTextOrEmpty("name"),
                            o.optTextOrEmpty("stream_icon"), o.optTextOrEmpty("category_id"), o.optInt("num"), "", 0L,
                            o.optTextOrEmpty("epg_channel_id"), o.optInt("tv_archive") == 1)
                    else Item("movie", o.optTextOrEmpty("stream_id"), o.optTextOrEmpty("name"),
                            o.optTextOrEmpty("stream_icon"), o.optTextOrEmpty("category_id"), 0,
                            o.optTextOrEmpty("container_extension").ifEmpty { "mp4" },
                            o.optTextOrEmpty("added").toLongOrNull() ?: 0L)
                    )
                }
            }
            // filter by category again; keep the whole list if nothing matches
            list.filter { it.cat == catId }.ifEmpty { list }
        }

    /**
     * Seconds are dropped and non-positive input gives "". For example, 3725 gives h=1, m=2, so
     * "1h2m", and 300 gives "5m".
     */
    private fun fmtSecs(sec: Int): String { if (sec <= 0) return ""; val h = sec / 3600; val m = (sec % 3600) / 60; return if (h > 0) "${h}h${m}m" else "${m}m" }

    private fun parseInfo(i: JSONObject?): Info {
        if (i == null) return Info()
        // backdrop_path may be an array; take its first entry
        val bg = i.optJSONArray("backdrop_path")?.optString(0) ?: i.optTextOrEmpty("backdrop_path")
        // date: first non-empty of the known release date keys
        val rel = listOf("releasedate", "releaseDate", "release_date").firstNotNullOfOrNull { k -> i.optTextOrEmpty(k).ifEmpty { null } } ?: ""
        // duration: duration_secs if present, else parse "HH:MM:SS" from duration, else episode_run_time in minutes
        var secs = i.optInt("duration_secs")
        if (secs <= 0) {
            val dur = i.optTextOrEmpty("duration").split(":")
            // "01:30:00" gives 1*3600 + 30*60 = 5400, so "1h30m"; the seconds field is ignored,
            // and a two-part value like "90:00" leaves secs at 0.
            if (dur.size == 3) secs = (dur[0].toIntOrNull() ?: 0) * 3600 + (dur[1].toIntOrNull() ?: 0) * 60
        }
        // Last fallback, read as minutes: "45" gives 2700 s, shown as "45m".
        if (secs <= 0) secs = (i.optTextOrEmpty("episode_run_time").toIntOrNull() ?: 0) * 60
        // An empty plot falls back to description.
        val plot = i.optTextOrEmpty("plot").ifEmpty { i.optTextOrEmpty("description") }
        // Year is the first four characters of the release date when it has at least four, for
        // example "2019-05-01" gives "2019"; otherwise it is the "year" field.
        return Info(plot, i.optTextOrEmpty("genre"),
            rel.take(4).let { if (rel.length >= 4) it else i.optTextOrEmpty("year") },
            fmtSecs(secs),
            i.optTextOrEmpty("age").ifEmpty { i.optTextOrEmpty("mpaa_rating") },
            bg, i.optTextOrEmpty("youtube_trailer"),
            i.optTextOrEmpty("cover").ifEmpty { i.optTextOrEmpty("movie_image") })
    }

    /**
     * Memory cache only, with no disk copy; a missing "info" object yields an empty Info().
     */
    suspend fun vodInfo(id: String) = cached("vod_$id") {
        parseInfo(JSONObject(call("get_vod_info", "&vod_id=$id")).optJSONObject("info"))
    }

    suspend fun seriesInfo(id: String): Pair<Info, List<Episode>> = cached("ser_$id") {
        val o = JSONObject(call("get_series_info", "&series_id=$id"))
        val info = parseInfo(o.optJSONObject("info"))
        val eps = ArrayList<Episode>()
        // Episodes are grouped by season key. Each episode's own "season" wins, then the key
        // parsed as a number, then 1.
        o.optJSONObject("episodes")?.let { byS ->
            for (s in byS.keys()) {
                val arr = byS.optJSONArray(s) ?: continue
                for (i in 0 until arr.length()) {
                    val e = arr.getJSONObject(i)
                    val ei = e.optJSONObject("info")
                    val secs = ei?.optInt("duration_secs") ?: 0
                    eps.add(Episode(
                        e.optTextOrEmpty("id"), e.optTextOrEmpty("title"),
                        e.optTextOrEmpty("container_extension").ifEmpty { "mp4" },
                        e.optInt("season", s.toIntOrNull() ?: 1),
                        e.optInt("episode_num"),
                        (ei?.optTextOrEmpty("movie_image") ?: ""),
                        fmtSecs(secs)))
                }
            }
        }
        // Sorted by season and then episode number, since the order of keys in the JSON object is
        // not guaranteed.
        eps.sortWith(compareBy({ it.season }, { it.num }))
        Pair(info, eps)
    }

    /**
     * The category slot carries a label such as "S2: E5", and num and ext are copied from the
     * episode.
     */
    fun epItems(eps: List<Episode>) = eps.map { Item("episode", it.id, it.title, it.image, "S${it.season}: E${it.num}", it.num, it.ext) }

    // short EPG: up to two listings as (title, start, stop)
    suspend fun epg(id: String): List<Triple<String, Long, Long>> = withContext(Dispatchers.IO) {
        try {
            // Asks for at most two listings; any failure gives an empty list instead of an error.
            val o = JSONObject(call("get_short_epg", "&stream_id=$id&limit=2"))
            val arr = o.optJSONArray("epg_listings") ?: return@withContext emptyList()
            ArrayList<Triple<String, Long, Long>>().apply {
                for (i in 0 until arr.length()) {
                    val e = arr.getJSONObject(i)
                    // Titles arrive Base64-encoded and are decoded with the platform default
                    // charset.
                    val t = String(Base64.decode(e.optString("title"), Base64.DEFAULT))
                    // Timestamps are read as strings, and any that fail to parse become 0.
                    add(Triple(t, e.optString("start_timestamp").toLongOrNull() ?: 0L, e.optString("stop_timestamp").toLongOrNull() ?: 0L))
                }
            }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * The extension defaults to Store.liveExt; credentials go into the path unencoded, unlike in
     * base().
     */
    fun liveUrl(id: String, ext: String = Store.liveExt) = "$host/live/$user/$pass/$id.$ext"
    fun movieUrl(id: String, ext: String) = "$host/movie/$user/$pass/$id.$ext"
    fun episodeUrl(id: String, ext: String) = "$host/series/$user/$pass/$id.$ext"

    // HTML page fetch with a browser User-Agent
    private fun getHtml(url: String): String =
        http.newCall(Request.Builder().url(url)
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
            .header("Accept-Language", "ar,en;q=0.8").build())
            .execute().use { if (!it.isSuccessful) throw IOException("HTTP ${it.code}"); it.body!!.string() }

    // sport.json URL from the remote config
    var sportUrl = ""

    private suspend fun sportJson(): List<SportDay> = withContext(Dispatchers.IO) {
        // Holds the latest failure so the caller sees why the last URL failed.
        var lastErr: Exception = IOException("no sport data")
        // try the configured URL first, then the server's sport.json
        for (url in listOfNotNull(sportUrl.takeIf { it.isNotBlank() }, "$host/sport.json")) {
            try {
                // getJSONArray throws when "days" is missing, which moves on to the next URL.
                val arr = JSONObject(get(url)).getJSONArray("days")
                return@withContext ArrayList<SportDay>().apply {
                    for (i in 0 until arr.length()) {
                        val d = arr.getJSONObject(i)
                        val ms = d.optJSONArray("matches") ?: JSONArray()
                        add(SportDay(d.optTextOrEmpty("label"), d.optTextOrEmpty("date"), d.optBoolean("today"),
                            ArrayList<Match>().apply { for (j in 0 until ms.length()) ms.getJSONObject(j).let { add(Match(
                                it.optTextOrEmpty("league"), it.optTextOrEmpty("home"), it.optTextOrEmpty("away"),
                                it.optTextOrEmpty("time"), it.optTextOrEmpty("score"), it.optTextOrEmpty("channel"),
                                it.optTextOrEmpty("commentator"))) } }))
                    }
                }
            } catch (e: Exception) { lastErr = e }
        }
        // Reached only when every URL failed.
        throw lastErr
    }

    // Cairo days: yesterday / today / tomorrow
    suspend fun sport(): List<SportDay> = withContext(Dispatchers.IO) {
        // Dates are computed in this zone, so the yesterday, today and tomorrow boundaries follow
        // it and not the device zone.
        val tz = java.util.TimeZone.getTimeZone("Africa/Cairo")
        // fmt builds the query parameter, and disp builds the date stored in each SportDay.
        val fmt = java.text.SimpleDateFormat("MM/dd/yyyy", java.util.Locale.US).apply { timeZone = tz }
        val disp = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).apply { timeZone = tz }
        val names = listOf(-1 to "Yesterday", 0 to "Today", 1 to "Tomorrow")
        var lastErr: Exception? = null
        val direct = ArrayList<SportDay>()
        for ((offset, label) in names) {
            // A fresh calendar is made per offset, and adding to DAY_OF_YEAR rolls over month and
            // year ends.
            val cal = java.util.Calendar.getInstance(tz).apply { add(java.util.Calendar.DAY_OF_YEAR, offset) }
            try {
                val date = fmt.format(cal.time)
                val html = getHtml("https://www.yallakora.com/matches-center?date=${enc(date)}")
                // Only offset 0 is flagged as today, and commentator is set empty for scraped
                // matches.
                direct.add(SportDay(label, disp.format(cal.time), offset == 0,
                    SportParser.parse(html).map { Match(it.league, it.home, it.away, it.time, it.score, it.channel, "") }))
            } catch (e: Exception) { lastErr = e }
        }
        // accept direct scrape only if it actually has matches
        if (direct.any { it.matches.isNotEmpty() }) return@withContext direct
        // fall back to sport.json when the scrape is empty or failed
        try { return@withContext sportJson() } catch (e: Exception) {}
        // lastErr is null when every scrape succeeded but found no matches, which gives "No
        // matches found"; the sportJson error is discarded.
        throw lastErr ?: IOException("No matches found")
    }
}
