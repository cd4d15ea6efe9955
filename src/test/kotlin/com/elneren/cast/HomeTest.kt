/*
 * Robolectric tests for the home screen, the expiry line, the settings screen and the update flow.
 * Each test starts from reset singletons and the signed-in "demo" account, launches an activity,
 * clicks visible text through the shared helpers, and then checks the intents started, toasts,
 * dialogs and values kept in Store. Loading and downloading finish off the test thread, so those
 * checks poll with waitFor, which idles the main looper between tries. The update tests assign
 * Api.update directly to choose which update info Updater.check acts on.
 */
package com.elneren.cast

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J4 home, J10 settings, J11 self-update. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * resetApp must run first because it sets Api.account to null. signIn then saves one playlist
     * and logs Api in again, which fills Api.account as the home and settings screens expect.
     */
    @Before fun setUp() { resetApp(); signIn() }

    /**
     * Reading the next started activity removes that intent from the shadow's queue. Each call
     * therefore returns only the intent its own click produced, and the !! fails the test if the
     * click started nothing.
     */
    private fun opens(a: Activity, label: String): Intent { a.click(label); return nextStarted(a)!! }
    /**
     * A file counts as cached when its name ends in "_<name>.json", whatever comes before the
     * underscore. This throws if Api has no cache directory or the directory cannot be listed.
     */
    private fun cached(name: String) = Api.cacheDir!!.listFiles()!!.any { it.name.endsWith("_$name.json") }

    @Test fun homeShowsClockExpiryTilesPillsAndTheUpdatePrompt() {
        // Resolves Api's host on the test thread, blocking, before HomeActivity is created.
        runBlocking { Api.resolveHost() }
        val a = launch<HomeActivity>()
        // The update prompt is checked with no waiting, so it must already be showing once setup
        // of the activity returns.
        assertTrue(dialogTexts().contains("Update available"))
        val t = a.texts()
        // The date text must be a capitalised weekday name ending in "day", a two-digit day, a
        // three-letter month and a four-digit year, separated by spaces.
        assertTrue(t.any { Regex("[A-Z][a-z]+day \\d{2} [A-Z][a-z]{2} \\d{4}").matches(it) })
        assertTrue(t.any { Regex("\\d{2}:\\d{2}").matches(it) })
        // all() does not check visibility, so this finds the expiry view even when it is hidden.
        // first() throws if no text starts with "Expires: ".
        val exp = a.window.decorView.all(android.widget.TextView::class.java).first { it.text.startsWith("Expires: ") }
        // The text must equal what expiryLine builds for the current account. The colour value is
        // the one expiryLine gives to unlimited accounts and to accounts with more than 11 days
        // left.
        assertEquals(expiryLine(Api.account!!).first, exp.text.toString()); assertEquals(0xFF6EE7A0.toInt(), exp.currentTextColor)
        // The demo account's expiry lies about a year ahead. Depending on the time of day the
        // whole-day count can be 364 or 365, and the pattern accepts both.
        assertTrue(exp.text.contains(Regex("\\(36[45] days left\\)$")))
        assertEquals(LiveActivity::class.java.name, opens(a, "LIVE TV").component!!.className)
        // MOVIES and SERIES are told apart only by the "type" extra, not by the class they start.
        assertEquals("movie", opens(a, "MOVIES").getStringExtra("type"))
        assertEquals("series", opens(a, "SERIES").getStringExtra("type"))
        assertEquals(SportActivity::class.java.name, opens(a, "SPORT").component!!.className)
        assertEquals(PlaylistsActivity::class.java.name, opens(a, "Playlists").component!!.className)
        assertEquals(SettingsActivity::class.java.name, opens(a, "Settings").component!!.className)
        // Posters are prefetched in the background after launch. The wait ends only when cache
        // files exist for both the movie list and the series list.
        waitFor("the poster prefetch") { cached("items_movie") && cached("items_series") }
        a.click("Reload"); assertEquals("Reloaded", toast())
        a.click("Exit"); assertTrue(a.isFinishing)
    }

    /**
     * Lets 2000 ms of main-looper time pass so that a prefetch would have had time to run, then
     * checks that the movie list was never cached.
     */
    @Test fun noPrefetchWhenPreloadIsOff() {
        Store.preload = false
        launch<HomeActivity>()
        idle(2000)
        assertFalse(cached("items_movie"))
    }

    /**
     * expiryLine returns a label and a colour in three bands. Worked cases: -1 day and 3.9 days
     * get one colour, 10.5 days gets a second colour, and 11.5 days gets the same colour as
     * unlimited. A band edge therefore lies between 3.9 and 10.5 days, and another between 10.5
     * and 11.5.
     */
    @Test fun expiryLineColoursByDaysLeft() {
        // Account takes its expiry in epoch seconds, so the current time is taken in seconds as
        // well.
        val now = System.currentTimeMillis() / 1000
        // Fractional days keep each case away from a band edge. For 3.9 days the expiry is now +
        // 336960 seconds.
        fun line(days: Double) = expiryLine(Account(now + (days * 86400).toLong(), "Active", "1", "0", false))
        // An expiry of 0 means unlimited.
        assertEquals("Expires: Unlimited" to 0xFF6EE7A0.toInt(), expiryLine(Account(0, "", "", "", false)))
        assertTrue(line(-1.0).first.startsWith("Expired: ")); assertEquals(0xFFFF5D5D.toInt(), line(-1.0).second)
        assertEquals(0xFFFF5D5D.toInt(), line(3.9).second)
        // 3.9 days left is shown as "(3 days left)", so the fraction is dropped rather than
        // rounded up.
        assertTrue(line(3.9).first.endsWith("(3 days left)"))
        assertEquals(0xFFFFB020.toInt(), line(10.5).second)
        assertEquals(0xFF6EE7A0.toInt(), line(11.5).second)
    }

    /**
     * Signs in again as "trial", whose account shows 0 of 1 connections and a trial status on the
     * settings screen.
     */
    @Test fun everySettingRowCyclesAndPersists() {
        signIn("trial")
        val c = org.robolectric.Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val a = c.get()
        assertTrue(a.texts().containsAll(listOf("Expiry date", "Connections", "0 / 1", "Status", "Active (Trial)")))
        assertTrue(a.texts().contains("Max 1.0"))
        // Each click moves a row to its next value, and byText waits until that value is on
        // screen. If the value never appears, waitFor fails with a timeout.
        fun cycle(row: String, shown: String) { a.click(row); a.byText(shown) }
        // Three clicks pass through three values and end at "Egypt time", which is saved as "eg".
        cycle("Match times", "Jordan time"); cycle("Match times", "Egypt + Jordan"); cycle("Match times", "Egypt time")
        cycle("Keyboard", "On-screen (app)"); cycle("Keyboard", "System")
        cycle("Auto quality (by network speed)", "On")
        cycle("Live stream format", "ts")
        cycle("Default video size", "Stretch")
        cycle("Player", "ExoPlayer"); cycle("Player", "VLC")
        cycle("Software audio decoder (FFmpeg)", "Off")
        cycle("Preload posters at start", "Off")
        // All persisted values are compared in one list, in the order the rows were cycled.
        // "Stretch" is saved as aspect 1, and "Off" for the FFmpeg decoder and for preloading is
        // saved as false.
        assertEquals(listOf("eg", "system", true, "ts", 1, "vlc", false, false),
            listOf(Store.sportTz, Store.kb, Store.autoQuality, Store.liveExt, Store.aspect, Store.engine, Store.ffmpeg, Store.preload))
        // A single click on this row sets the interface size to 115 percent.
        a.click("Interface size"); assertEquals(115, Store.uiPercent)
        c.get().click("Language"); assertEquals("en", Store.lang)
    }

    /**
     * Fills both hidden-category sets and adds a favourite and a history entry, so each button has
     * something to clear.
     */
    @Test fun settingsClearHiddenFavoritesAndHistory() {
        Store.putSet("hidden_live", setOf("1")); Store.putSet("hidden_series", setOf("2"))
        val item = Item("movie", "101", "The Long Road")
        Store.toggleFav(item); Store.addHistory(item)
        val a = launch<SettingsActivity>()
        // This one button empties the hidden set for live and for series, then shows the "Done"
        // toast.
        a.click("Show hidden categories"); assertEquals("Done", toast())
        assertTrue(Store.strSet("hidden_live").isEmpty() && Store.strSet("hidden_series").isEmpty())
        a.click("Clear favorites"); assertTrue(Store.favs("movie").isEmpty())
        a.click("Clear history"); assertTrue(Store.history("movie").isEmpty())
    }

    /**
     * The first check from Settings loads the update info itself, because resetApp set Api.update
     * to null. The two later checks use version 1 named "Max 1.0", which is not offered. The
     * silent check shows nothing, while check(a, true) shows the "latest version" toast instead.
     */
    @Test fun checkForUpdatesOffersANewerVersionOnly() {
        val a = launch<SettingsActivity>()
        a.click("Check for updates")
        waitFor("the update prompt") { dialogTexts().contains("Update available") }
        // The prompt's message is the version name, a blank line, then the notes.
        assertTrue(dialogTexts().containsAll(listOf("Max 1.1\n\nFaster lists and a new sport page.", "Later", "Update now")))
        dialog()!!.dismiss()
        Api.update = UpdateInfo(1, "Max 1.0", "http://cast.example/update.apk", "", false)
        Updater.check(a); assertNull(dialog()); assertNull(toast())
        Updater.check(a, true); assertNull(dialog()); assertEquals("You have the latest version", toast())
    }

    /**
     * With installs allowed, "Update now" shows download progress, writes the file to
     * updates/update.apk in the cache, and opens it as an APK through a content URI.
     */
    @Test fun updateNowDownloadsChecksAndInstallsThroughTheFileProvider() {
        runBlocking { Api.resolveHost() }
        val a = launch<SettingsActivity>()
        // Granting the install permission first keeps the flow from going to the system settings
        // screen, which the next test covers.
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        // BUTTON_POSITIVE is the "Update now" button of the prompt that check just showed.
        Updater.check(a); dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(dialogTexts().contains("Downloading update..."))
        var i: Intent? = null
        // nextStarted removes the intent it returns, so the intent is captured inside the
        // condition while it is seen.
        waitFor("the installer") { nextStarted(a)?.also { i = it } != null }
        assertEquals(Intent.ACTION_VIEW, i!!.action)
        assertEquals("application/vnd.android.package-archive", i!!.type)
        // The URI uses the app's fileprovider authority and the updates/update.apk path, which
        // points at the cache file checked next.
        assertEquals("content://com.elneren.cast.fileprovider/updates/update.apk", i!!.data.toString())
        assertTrue(java.io.File(a.cacheDir, "updates/update.apk").length() > 0)
    }

    /**
     * Covers three failures in turn. A PNG fetched as the update is rejected as invalid. A missing
     * file gives "Download failed" and leaves the prompt showing. When installs are not allowed,
     * tapping Update sends the user to the unknown-sources settings for this package and shows the
     * prompt once more.
     */
    @Test fun badDownloadsAndTheInstallPermissionDetour() {
        val a = launch<SettingsActivity>()
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        // Version 2 is offered, unlike the version 1 used in the previous test.
        Api.update = UpdateInfo(2, "", "http://cast.example/img/poster1.png", "", false)
        Updater.check(a); dialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor("the invalid file") { toast() == "Invalid update file" }
        // With the last argument true, the prompt has no "Later" button and cannot be cancelled,
        // as the next line checks.
        Api.update = UpdateInfo(2, "", "http://cast.example/none.apk", "", true)
        Updater.check(a)
        assertFalse(dialogTexts().contains("Later")); assertFalse(shadowOf(dialog()!!).isCancelable)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor("the failed download") { toast() == "Download failed" }
        assertTrue(dialogTexts().contains("Update available"))
        shadowOf(a.packageManager).setCanRequestPackageInstalls(false)
        // Counting the shown dialogs first lets the last assertion prove that exactly one more
        // dialog, the repeated prompt, appeared after the detour.
        val prompts = ShadowDialog.getShownDialogs().size
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Allow installing apps, then tap Update again", toast())
        val i = nextStarted(a)!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.action); assertEquals("package:com.elneren.cast", i.dataString)
        assertEquals(prompts + 1, ShadowDialog.getShownDialogs().size)
    }
}
