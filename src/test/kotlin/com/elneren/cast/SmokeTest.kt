package com.elneren.cast

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun splash() {
        val a = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: android.content.Intent? = null
        val end = System.currentTimeMillis() + 10000
        while (next == null && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); next = shadowOf(a).nextStartedActivity; Thread.sleep(10) }
        assertEquals(PlaylistsActivity::class.java.name, next!!.component!!.className)
    }
}
