/*
 * Checks the update reported in Api.update against the installed version code and offers it in a
 * dialog. On acceptance it downloads the APK into the cache behind a progress dialog, checks the
 * archive's package name, and passes the file to the system installer. Api.update must be filled
 * in before check runs. The download runs on an IO coroutine tied to the activity's lifecycle, and
 * every UI change goes back through runOnUiThread. A forced update reopens its prompt after any
 * failure or permission detour, so it keeps blocking the user.
 */
package com.elneren.cast

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response

object Updater {
    /**
     * Falls back to 0 when package info cannot be read, so any positive server code then counts as
     * newer; longVersionCode is truncated to Int.
     */
    fun versionCode(ctx: Context): Int = try {
        val p = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        if (Build.VERSION.SDK_INT >= 28) p.longVersionCode.toInt() else @Suppress("DEPRECATION") p.versionCode
    } catch (e: Exception) { 0 }
    fun versionName(ctx: Context): String = try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "" } catch (e: Exception) { "" }

    fun check(act: BaseActivity, manual: Boolean = false) {
        val u = Api.update
        // Example: installed code 41 and server code 42 shows the dialog; a server code of 41 or
        // lower returns, with a toast only for a manual check.
        if (u == null || u.url.isBlank() || u.code <= versionCode(act)) {
            if (manual) Toast.makeText(act, L("You have the latest version"), Toast.LENGTH_LONG).show()
            return
        }
        val msg = buildString {
            if (u.name.isNotBlank()) append(u.name).append("\n\n")
            append(u.notes)
        }
        val b = AlertDialog.Builder(act)
            .setTitle(L("Update available"))
            .setMessage(msg)
            .setPositiveButton(L("Update now")) { _, _ -> download(act, u) }
        // A forced update gets no Later button and cannot be closed with back or an outside tap.
        if (u.force) b.setCancelable(false) else b.setNegativeButton(L("Later"), null)
        b.show()
    }

    private fun download(act: BaseActivity, u: UpdateInfo) {
        // From API 26 the app needs its own permission to install packages; without it the user is
        // sent to settings and the download does not start.
        if (Build.VERSION.SDK_INT >= 26 && !act.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(act, L("Allow installing apps, then tap Update again"), Toast.LENGTH_LONG).show()
            try { act.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${act.packageName}"))) } catch (_: Exception) {}
            // Reopens the non-cancelable prompt so a forced update stays blocking after the
            // settings detour.
            if (u.force) check(act)
            return
        }
        val pad = dp(act, 20)
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, dp(act, 12), pad, dp(act, 8))
        }
        val bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        val txt = TextView(act).apply { text = "0%"; gravity = Gravity.CENTER }
        box.addView(bar, LinearLayout.LayoutParams(MATCH, WRAP))
        box.addView(txt, LinearLayout.LayoutParams(MATCH, WRAP))
        val dlg = AlertDialog.Builder(act)
            .setTitle(L("Downloading update..."))
            .setView(box)
            .setCancelable(false)
            .show()
        act.lifecycleScope.launch(Dispatchers.IO) {
            var resp: Response? = null
            try {
                // Emptying the folder first leaves only the latest download in the cache.
                val dir = File(act.cacheDir, "updates").apply { mkdirs(); listFiles()?.forEach { it.delete() } }
                val file = File(dir, "update.apk")
                // Builds a copy of the shared client with a 60-second read timeout for the large
                // body, leaving Api.http itself unchanged.
                val call = Api.http.newBuilder().readTimeout(60, TimeUnit.SECONDS).build()
                    .newCall(Request.Builder().url(u.url).header("User-Agent", "Max/1.0").build())
                resp = call.execute()
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                val body = resp.body!!
                val total = body.contentLength()
                var done = 0L; var lastPct = -1
                body.byteStream().use { inp -> file.outputStream().use { out ->
                    val buf = ByteArray(65536); var n: Int
                    while (inp.read(buf).also { n = it } > 0) {
                        out.write(buf, 0, n); done += n
                        // contentLength is -1 when the server sends no length, and then the bar
                        // stays at 0%. Example: 3 MB received of 12 MB gives 25.
                        if (total > 0) {
                            val pct = (done * 100 / total).toInt()
                            // Posting only when the percentage changes limits UI updates to at
                            // most 101.
                            if (pct != lastPct) { lastPct = pct
                                act.runOnUiThread { bar.progress = pct; txt.text = "$pct%" } }
                        }
                    }
                } }
                // Closed and nulled here so the catch block does not close it a second time.
                resp.close(); resp = null
                // Only install an archive that is a build of this same app
                val info = act.packageManager.getPackageArchiveInfo(file.path, 0)
                if (info == null || info.packageName != act.packageName) throw IOException("invalid")
                // A screen destroyed while the download ran has no dialog left to dismiss.
                act.runOnUiThread { if (!act.isDestroyed) dlg.dismiss(); install(act, file) }
            } catch (e: Exception) {
                try { resp?.close() } catch (_: Exception) {}
                act.runOnUiThread {
                    if (act.isDestroyed) return@runOnUiThread
                    dlg.dismiss()
                    // Only the "invalid" message thrown by the package check gets its own text;
                    // HTTP errors and I/O exceptions show the general failure.
                    val msg = if (e.message == "invalid") "Invalid update file" else "Download failed"
                    Toast.makeText(act, L(msg), Toast.LENGTH_LONG).show()
                    if (u.force) check(act)
                }
            }
        }
    }

    fun install(ctx: Context, f: File) {
        // The authority must match a FileProvider declared in the manifest with a path covering
        // cache/updates, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", f)
        val i = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(i)
    }
}
