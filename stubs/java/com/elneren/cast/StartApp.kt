/*
 * The start command's runner (stubs/start): boots the app under Robolectric as Android would, from
 * the manifest's MaxApp and its launcher activity, follows every screen the app opens, then prints
 * the screen it reaches with its visible texts and any open dialog, and saves a screenshot.
 * -Dmax.user / -Dmax.pass (and -Dmax.name) save a playlist first, as the app saves one.
 */
package com.elneren.cast

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val user = System.getProperty("max.user").orEmpty()
        if (user.isNotEmpty()) {
            Store.savePlaylists(listOf(Playlist(System.getProperty("max.name") ?: "Max", user, System.getProperty("max.pass").orEmpty())))
            Store.current = 0
        }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.elneren.cast")
        var act: Activity = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        var still = 0
        while (still < 60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(25)
            val next = shadowOf(act).nextStartedActivity
            if (next == null) { still++; continue }
            @Suppress("UNCHECKED_CAST")
            act = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            still = 0
        }
        println("Screen: " + act.javaClass.simpleName)
        texts(act.window.decorView).forEach { println("  " + it) }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { d ->
            println("Dialog:"); texts(d.window!!.decorView).forEach { println("  " + it) }
        }
        val root = act.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screen-" + act.javaClass.simpleName + ".png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + out.absolutePath)
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString().replace("\n", " ")).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
