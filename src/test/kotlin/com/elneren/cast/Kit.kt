/*
 * Test helpers: drive the main looper while the app's network work runs against the stub server,
 * follow the activities the app starts, and find, read and click what is on screen.
 */
package com.elneren.cast

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Clears what the app's singletons keep between tests in one JVM. */
fun resetApp() {
    Api.clear(); Api.update = null; Api.account = null; Api.sportUrl = ""; Api.host = "http://panel.example"
    Queue.items = emptyList(); Queue.index = 0; Queue.series = null; Queue.startMs = 0; Queue.title = ""; Queue.age = ""
    Handoff.release()
}

/** Saves a playlist of a stub account as the app does and signs Api in with it. */
fun signIn(user: String = "demo", pass: String = user) {
    Store.savePlaylists(listOf(Playlist("Max", user, pass))); Store.current = 0
    runBlocking { Api.login(user, pass) }
}

/** Keeps Api's load of [key] (such as "items_movie") waiting until the returned latch is opened. */
fun holdApi(key: String): CountDownLatch {
    @Suppress("UNCHECKED_CAST")
    val locks = Api::class.java.getDeclaredField("locks").apply { isAccessible = true }.get(Api) as HashMap<String, Any>
    val lock = synchronized(locks) { locks.getOrPut(key) { Any() } }
    val held = CountDownLatch(1); val gate = CountDownLatch(1)
    thread(isDaemon = true) { synchronized(lock) { held.countDown(); gate.await() } }
    held.await(); return gate
}

fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun waitFor(what: String, timeoutMs: Long = 15000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}

inline fun <reified T : Activity> launch(intent: Intent? = null): T =
    Robolectric.buildActivity(T::class.java, intent).setup().get()

/** Waits for the next activity that [from] starts, and starts it too. */
fun followController(from: Activity): ActivityController<Activity> {
    var next: Intent? = null
    waitFor("an activity started by ${from.javaClass.simpleName}") { shadowOf(from).nextStartedActivity?.also { next = it } != null }
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(next!!.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(cls, next).setup()
}

fun follow(from: Activity): Activity = followController(from).get()

fun nextStarted(from: Activity): Intent? = shadowOf(from).nextStartedActivity

fun texts(v: View): List<String> = when {
    !v.isShown -> emptyList()
    v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

fun Activity.texts() = texts(window.decorView)

fun <T : View> View.all(cls: Class<T>): List<T> =
    (if (cls.isInstance(this)) listOf(cls.cast(this)!!) else emptyList()) +
        (if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all(cls) } else emptyList())

/** The shown view whose text is [text], waiting for it to appear. */
fun View.byText(text: String): TextView {
    var found: TextView? = null
    waitFor("\"$text\" on screen") { found = all(TextView::class.java).firstOrNull { it.isShown && it.text.toString() == text }; found != null }
    return found!!
}

fun Activity.byText(text: String) = window.decorView.byText(text)

/** Clicks the view showing [text] or the nearest clickable parent of it. */
fun View.click(text: String) {
    var v: View = byText(text)
    while (!v.isClickable) v = v.parent as View
    v.performClick(); idle()
}

fun Activity.click(text: String) = window.decorView.click(text)

fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

fun dialogTexts() = dialog()?.window?.decorView?.let { texts(it) } ?: emptyList()

/** Picks entry [label] of the open list dialog. */
fun pick(label: String) {
    var lv: ListView? = null
    waitFor("a list dialog with \"$label\"") { lv = (dialog() as? AlertDialog)?.listView; lv?.adapter?.let { a -> (0 until a.count).any { a.getItem(it).toString() == label } } == true }
    val a = lv!!.adapter
    val i = (0 until a.count).first { a.getItem(it).toString() == label }
    lv!!.performItemClick(a.getView(i, null, lv), i, a.getItemId(i)); idle()
}

fun dialogButton(which: Int) { (dialog() as AlertDialog).getButton(which).performClick(); idle() }
