/*
 * Robolectric tests for the playlists screen and the in-app keyboard. A playlist is added either
 * through the system dialog of three fields or through AppKeyboard dialogs opened from the form. A
 * successful sign-in saves the playlist, selects it and restarts at SplashActivity with the task
 * cleared, while failed or incomplete input saves nothing. Other tests cover sorting, picking and
 * deleting saved playlists, the toolbar and device id, and how the keyboard's keys, layouts,
 * hardware keys and password masking edit the text.
 */
package com.elneren.cast

import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** J2 playlists, J3 the in-app keyboard. */
@RunWith(RobolectricTestRunner::class)
class PlaylistsTest {
    /**
     * signIn is not called, so each test starts without the playlist it would save.
     */
    @Before fun setUp() = resetApp()

    /**
     * Uses the system dialog, which needs Store.kb set to "system". The fields are, in order,
     * name, username and password.
     */
    private fun addWithSystemDialog(a: PlaylistsActivity, name: String, user: String, pass: String) {
        a.click("Add Playlist")
        val fields = dialog()!!.window!!.decorView.all(EditText::class.java)
        fields[0].setText(name); fields[1].setText(user); fields[2].setText(pass)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
    }

    /**
     * The blank name " " is saved as "Max", and the new playlist becomes current index 0.
     */
    @Test fun addPlaylistSignsInSavesAndRestartsAtSplash() {
        Store.kb = "system"
        val a = launch<PlaylistsActivity>()
        addWithSystemDialog(a, " ", "demo", "demo")
        var next: Intent? = null
        waitFor("the splash") { nextStarted(a)?.also { next = it } != null }
        assertEquals(SplashActivity::class.java.name, next!!.component!!.className)
        // Only the FLAG_ACTIVITY_CLEAR_TASK bit is checked, so other flags may also be set.
        assertTrue(next!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals(listOf(Playlist("Max", "demo", "demo")), Store.playlists())
        assertEquals(0, Store.current)
    }

    @Test fun wrongOrMissingCredentialsSaveNothing() {
        Store.kb = "system"
        val a = launch<PlaylistsActivity>()
        addWithSystemDialog(a, "Home", "demo", "wrong")
        waitFor("the error") { toast() == "Invalid username or password" }
        // Taking the toast count first proves that an empty password produces no toast at all,
        // even after 1000 ms.
        val toasts = ShadowToast.shownToastCount()
        addWithSystemDialog(a, "Home", "demo", "")
        idle(1000)
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertTrue(Store.playlists().isEmpty())
        assertNull(nextStarted(a))
    }

    /**
     * Sort changes only the display order. Picking "Alpha" sets current to 1, its index in the
     * saved list. Deleting "zeta" moves "Alpha" to index 0, and current follows it to 0.
     */
    @Test fun savedPlaylistsSortPickAndDelete() {
        Store.savePlaylists(listOf(Playlist("zeta", "demo", "demo"), Playlist("Alpha", "soon", "soon")))
        val a = launch<PlaylistsActivity>()
        val names = { a.texts().filter { it == "zeta" || it == "Alpha" } }
        assertEquals(listOf("zeta", "Alpha"), names())
        a.click("Sort")
        assertEquals(listOf("Alpha", "zeta"), names())
        a.click("Alpha")
        assertEquals(1, Store.current)
        assertEquals(SplashActivity::class.java.name, nextStarted(a)!!.component!!.className)
        // The row that takes the long click is the grandparent of the name's TextView.
        val row = a.byText("zeta").parent.parent as android.view.View
        row.performLongClick(); idle()
        assertTrue(dialogTexts().contains("Delete zeta?"))
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(Playlist("Alpha", "soon", "soon")), Store.playlists())
        assertEquals(0, Store.current)
        assertEquals(listOf("Alpha"), names())
    }

    /**
     * The device id is "ID " followed by six pairs of upper-case hex digits joined by colons.
     */
    @Test fun toolbarAndDeviceId() {
        val a = launch<PlaylistsActivity>()
        assertTrue(a.texts().any { Regex("ID ([0-9A-F]{2}:){5}[0-9A-F]{2}").matches(it) })
        a.click("Reload"); assertEquals("Reloaded", toast())
        a.click("Settings"); assertEquals(SettingsActivity::class.java.name, nextStarted(a)!!.component!!.className)
        a.click("Exit"); assertTrue(a.isFinishing)
    }

    /**
     * Clicking a form field opens a second dialog holding the keyboard. dialog() returns that
     * newest dialog, while add keeps the form. The name is left empty, so the playlist is saved as
     * "Max" once the login finishes.
     */
    @Test fun addPlaylistThroughTheInAppKeyboard() {
        Store.kb = "app"
        val a = launch<PlaylistsActivity>()
        a.click("Add Playlist")
        val add = dialog()!!
        fun type(field: String, keys: String) {
            add.window!!.decorView.click(field)
            val kb = dialog()!!.window!!.decorView
            keys.forEach { kb.click(it.toString()) }
            kb.click("OK")
        }
        type("Username:  ", "demo"); type("Password:  ", "demo")
        add.window!!.decorView.byText("Password:  ••••")
        (add as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the saved playlist") { Store.playlists() == listOf(Playlist("Max", "demo", "demo")) }
    }

    /**
     * Trace from "x": Clear gives "", then "a", Shift and "B" give "aB", Space gives "aB ", "c"
     * and Delete put it back to "aB ", "#" and "ب" give "aB #ب". The hardware keys Z and Q add a
     * lower-case "zq", and DEL removes the "q". OK passes "aB #بz". In the second keyboard the
     * text is masked until Show, and Cancel closes it without calling back.
     */
    @Test fun keyboardKeysEditTheTextAndOnlyOkPassesIt() {
        val a = launch<PlaylistsActivity>()
        var got: String? = null
        AppKeyboard(a, "Search", "x", false) { got = it }.show()
        val kb = dialog()!!.window!!.decorView
        kb.byText("x _")
        kb.click("Clear"); kb.click("a"); kb.click("Shift"); kb.click("B"); kb.click("Shift")
        kb.click("Space"); kb.click("c"); kb.click("Delete")
        kb.click("Symbols"); kb.click("#"); kb.click("ABC")
        kb.click("عربي"); kb.click("ب"); kb.click("EN")
        val d = dialog()!!
        d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z))
        d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q))
        d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        kb.byText("aB #بz _")
        kb.click("OK")
        assertEquals("aB #بz", got)

        got = null
        AppKeyboard(a, "Password", "", true) { got = it }.show()
        val secret = dialog()!!.window!!.decorView
        secret.click("p"); secret.click("w")
        secret.byText("•• _")
        secret.click("Show"); secret.byText("pw _")
        secret.click("Hide"); secret.byText("•• _")
        secret.click("Cancel")
        assertNull(got); assertNull(dialog())
    }
}
