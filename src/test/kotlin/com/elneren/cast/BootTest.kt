/*
 * Checks boot from SplashActivity, the crash report and crash handler, language, interface size
 * and cache reload. A saved playlist that signs in leads to Home, while no playlist or a failed
 * login leads to Playlists. A pending crash report holds the splash until the report is closed.
 */
package com.elneren.cast

import android.content.Context
import java.io.File
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J1 boot and sign-in, J13 language and interface size. */
@RunWith(RobolectricTestRunner::class)
class BootTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("max", Context.MODE_PRIVATE)

    @Before fun setUp() = resetApp()
    /**
     * Tests change the default locale, so it is set back to US after each one.
     */
    @After fun tearDown() = Locale.setDefault(Locale.US)

    @Test fun aSavedPlaylistSignsInThroughTheConfigHostAndOpensHome() {
        Store.savePlaylists(listOf(Playlist("Max", "demo", "demo")))
        // Store.host starts at another address. After sign-in, Api.host and Store.host both hold
        // the panel address, and the update code, sport address and account are filled.
        Store.host = "http://media-host.example"; Api.restore()
        val splash = launch<SplashActivity>()
        val home = follow(splash)
        assertTrue(home is HomeActivity)
        assertTrue(splash.isFinishing)
        assertEquals("http://panel.example", Api.host); assertEquals("http://panel.example", Store.host)
        assertEquals(2, Api.update!!.code)
        assertEquals("http://cast.example/sport.json", Api.sportUrl)
        assertEquals("Active", Api.account!!.status)
    }

    @Test fun theHandWrittenRNamesTheLinkedResources() {
        val res = app.resources
        // Each drawable, style and xml field must name a resource entry of the same name, and each
        // drawable must load with a positive width.
        for (c in listOf(R.drawable::class.java, R.style::class.java, R.xml::class.java)) for (f in c.fields)
            assertEquals(f.name, res.getResourceEntryName(f.getInt(null)))
        for (f in R.drawable::class.java.fields) assertTrue(app.getDrawable(f.getInt(null))!!.intrinsicWidth > 0)
    }

    @Test fun noPlaylistOrAFailedLoginOpensPlaylists() {
        assertTrue(follow(launch<SplashActivity>()) is PlaylistsActivity)
        Store.savePlaylists(listOf(Playlist("Max", "demo", "wrong")))
        assertTrue(follow(launch<SplashActivity>()) is PlaylistsActivity)
        // The wrong password also shows the toast Login failed.
        assertEquals("Login failed", toast())
    }

    @Test fun theBootSetsTheCacheDirAndTheAutoFitScale() {
        assertEquals(app.cacheDir, Api.cacheDir)
        // 960 x 540 dp: 960 / 900
        assertEquals(960f / 900f, Store.autoFit, 0.001f)
    }

    @Test fun theLastCrashIsShownOnce() {
        // The trace is shown in a dialog and removed from preferences straight away, so a second
        // launch shows no dialog.
        prefs.edit().putString("crash", "java.lang.IllegalStateException: boom").commit()
        launch<SplashActivity>()
        assertTrue(dialogTexts().contains("java.lang.IllegalStateException: boom"))
        assertNull(prefs.getString("crash", null))
        dialog()!!.dismiss()
        launch<SplashActivity>()
        assertNull(dialog())
    }

    @Test fun theSplashWaitsForTheCrashReportToBeClosed() {
        Store.savePlaylists(listOf(Playlist("Max", "demo", "demo")))
        prefs.edit().putString("crash", "boom").commit()
        val splash = launch<SplashActivity>()
        // Even after sign-in and two more seconds, the splash still waits on the report. Only the
        // report's positive button lets it go on to Home.
        waitFor("the sign-in") { Api.account != null }
        idle(2000)
        assertTrue(dialogTexts().contains("boom")); assertFalse(splash.isFinishing)
        dialogButton(android.content.DialogInterface.BUTTON_POSITIVE)
        assertTrue(follow(splash) is HomeActivity)
    }

    @Test fun theCrashHandlerSavesTheTraceAndTurnsOffWhatCrashed() {
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        // A plain crash leaves ffmpeg and engine unchanged. A trace naming nextlib turns ffmpeg
        // off, and one naming libvlc sets the engine to exo.
        handler.uncaughtException(Thread.currentThread(), RuntimeException("plain"))
        assertTrue(prefs.getString("crash", "")!!.contains("RuntimeException: plain"))
        assertTrue(Store.ffmpeg); assertEquals("auto", Store.engine)
        handler.uncaughtException(Thread.currentThread(), RuntimeException("io.github.anilbeesetti.nextlib FfmpegAudioRenderer"))
        assertFalse(Store.ffmpeg); assertEquals("auto", Store.engine)
        handler.uncaughtException(Thread.currentThread(), RuntimeException("org.videolan.libvlc native"))
        assertEquals("exo", Store.engine)
        // A 5000 character message is saved cut to 3500 characters.
        handler.uncaughtException(Thread.currentThread(), RuntimeException("x".repeat(5000)))
        assertEquals(3500, prefs.getString("crash", "")!!.length)
    }

    @Test fun arabicIsShownWhereItIsChosenOrTheSystemIsArabic() {
        Store.lang = "ar"
        // An untranslated string comes back unchanged. The en setting keeps English under an
        // Arabic system locale, while auto follows the locale both ways.
        assertTrue(launch<PlaylistsActivity>().texts().containsAll(listOf("اختر قائمة", "إضافة قائمة", "ترتيب")))
        assertEquals("Last crash - send a screenshot", L("Last crash - send a screenshot"))
        Store.lang = "en"; Locale.setDefault(Locale("ar"))
        assertEquals("Sort", L("Sort"))
        Store.lang = "auto"
        assertEquals("ترتيب", L("Sort"))
        Locale.setDefault(Locale.US)
        assertEquals("Sort", L("Sort"))
    }

    @Test fun anOpenScreenRebuildsWhenLanguageOrSizeChanges() {
        val c = Robolectric.buildActivity(PlaylistsActivity::class.java).setup()
        val size = c.get().byText("Sort").textSize
        // A pause and resume rebuilds the open screen in the new language. Setting uiPercent to
        // 150 makes the same text 1.5 times its first size, within half a pixel.
        Store.lang = "ar"; c.pause().resume(); idle()
        c.get().byText("ترتيب")
        Store.uiPercent = 150; c.pause().resume(); idle()
        assertEquals(size * 1.5f, c.get().byText("ترتيب").textSize, 0.5f)
    }

    @Test fun reloadDataDropsTheCachedLists() {
        signIn()
        kotlinx.coroutines.runBlocking { Api.cats("live") }
        val dir = Api.cacheDir!!
        assertTrue(dir.listFiles()!!.any { it.name.startsWith("c_") })
        File(dir, "keep.txt").writeText("x")
        // Reload data deletes only the cache files whose names start with c_.
        launch<SettingsActivity>().click("Reload data")
        assertEquals("Done", toast())
        assertFalse(dir.listFiles()!!.any { it.name.startsWith("c_") })
        assertTrue(File(dir, "keep.txt").exists())
    }
}
