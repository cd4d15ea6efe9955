/*
 * Warms the poster cache once per run when Store.preload is on. A background IO job fetches movie
 * and series listings from Api in parallel, then asks Glide to download the 40 newest posters that
 * have an icon. All of this is capped at 25 seconds. reset lets a later start run again.
 */
package com.elneren.cast

import android.content.Context
import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Primes poster caches for movies and series. */
object Prefetch {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var started = false

    fun start(ctx: Context) {
        if (started || !Store.preload) return
        started = true
        val app = ctx.applicationContext
        scope.launch {
            // Both type jobs are children of this block, so the 25-second cap cancels whichever is
            // still running; Glide submissions are not awaited.
            withTimeoutOrNull(25_000) {
                listOf("movie", "series").forEach { t ->
                    launch {
                        // An exception from either Api call ends only this type's job, and the
                        // other type carries on.
                        val items = try { Api.cats(t); Api.items(t) } catch (e: Exception) { return@launch }
                        try { items.filter { it.icon.isNotBlank() }.sortedByDescending { it.added }.take(40)
                            .forEach { Glide.with(app).downloadOnly().load(posterUrl(it.icon)).submit() } }
                        catch (e: Exception) {}
                    }
                }
            }
        }
    }

    fun reset() { started = false }
}
