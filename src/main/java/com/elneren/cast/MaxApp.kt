/*
 * Boots the app. Store.init runs first so that later steps can use Store, then Api.restore runs.
 * Next it sets Api's cache directory and a UI scale, and installs a default crash handler that
 * saves the trace before passing the crash on.
 */
package com.elneren.cast

import android.app.Application
import android.util.Log

/** Application singleton — crash capture + boot. */
class MaxApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Store.init(this)
        Api.restore()

        // Persist every uncaught crash, then chain to the previous handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Api.cacheDir = cacheDir

        // Auto-fit: scale the whole UI off the largest display dimension.
        val dm = resources.displayMetrics
        val dp = maxOf(dm.widthPixels, dm.heightPixels) / dm.density
        // A 1920x1080 screen at density 2 gives 960 dp, and 960/900 is about 1.07. Anything up to
        // 900 dp stays at 1, and the scale never goes above 2.2.
        Store.autoFit = (dp / 900f).coerceIn(1f, 2.2f)
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val trace = Log.getStackTraceString(e)
                // Keeps only the first 3500 characters of the trace, under "crash" in the "max"
                // preferences.
                val ed = getSharedPreferences("max", MODE_PRIVATE).edit().putString("crash", trace.take(3500))
                // FFmpeg decoder crash → turn the extension off.
                if (Regex("ffmpeg|nextlib|ffdecoder", RegexOption.IGNORE_CASE).containsMatchIn(trace))
                    ed.putBoolean("ff_off", true)
                // VLC crash → switch the engine back to exo.
                if (trace.contains("videolan")) ed.putString("engine", "exo")
                // commit writes synchronously, so the flags reach disk before the process dies.
                ed.commit()
            } catch (_: Throwable) {}
            previous?.uncaughtException(t, e)
        }
    }
}
