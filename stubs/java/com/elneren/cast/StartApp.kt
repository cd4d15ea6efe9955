/*
 * The start command's runner (stubs/start): boots the app under Robolectric as Android would, from
 * the manifest's MaxApp and its launcher activity, follows every screen the app opens, then prints
 * the screen it reaches with its visible texts and any open dialog, and saves a screenshot. It
 * drives and reads the screens with the test helpers in src/test (Kit.kt).
 * -Dmax.user / -Dmax.pass (and -Dmax.name) save a playlist first, as the app saves one.
 */
package com.elneren.cast

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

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
            idle(); Thread.sleep(25)
            val next = nextStarted(act)
            if (next == null) { still++; continue }
            @Suppress("UNCHECKED_CAST")
            act = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            still = 0
        }
        println("Screen: " + act.javaClass.simpleName)
        act.texts().forEach { println("  " + it.replace("\n", " ")) }
        dialog()?.let { d ->
            println("Dialog:"); texts(d.window!!.decorView).forEach { println("  " + it.replace("\n", " ")) }
        }
        val root = act.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screen-" + act.javaClass.simpleName + ".png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + out.absolutePath)
    }
}
