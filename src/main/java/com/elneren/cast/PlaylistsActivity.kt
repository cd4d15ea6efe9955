/*
 * Builds a playlist picker screen entirely in code. It shows a device ID label, a title with an
 * Add card on the left, a scrollable list of saved playlists on the right and a bottom toolbar.
 * refresh rebuilds the list from Store whenever sorting or deletion changes it. Picking a row sets
 * Store.current and restarts the task at SplashActivity. Adding goes through one of two dialogs,
 * chosen by useAppKb, and both end in doLogin, which saves the playlist only after Api.login
 * succeeds.
 */
package com.elneren.cast

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class PlaylistsActivity : BaseActivity() {
    private lateinit var list: LinearLayout
    /**
     * Set by the Sort pill; it changes only the display order, never the stored order that
     * Store.current indexes.
     */
    private var sortByName = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        root.addView(BgView(this), MATCH, MATCH)

        // The ID is uppercased, padded or cut to exactly 12 characters, and split into
        // colon-joined pairs, so "1a2b3c" becomes "1A:2B:3C:00:00:00"; a null ID uses the fallback
        // literal.
        val id = (Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "000000000000")
            .uppercase().padEnd(12, '0').take(12).chunked(2).joinToString(":")
        root.addView(tv("ID $id", 9f, Color.WHITE, true),
            FrameLayout.LayoutParams(WRAP, WRAP, Gravity.END or Gravity.TOP).apply {
                setMargins(0, dp(12), dp(16), 0)
            })

        // Left: title and Add button below it
        val left = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(tv("Choose a Playlist", 18f, Color.WHITE, true))
            addView(tv("Add a new Playlist with your username and password", 9f).apply {
                setPadding(0, dp(4), 0, dp(14))
            })
        }
        val addCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = states(shape(Color.WHITE, 16), shape(Color.parseColor("#DDFFFFFF"), 16))
            isFocusable = true; isClickable = true
            addView(ImageView(context).apply { setImageResource(R.drawable.ic_add); setColorFilter(Col.DARK) }, LinearLayout.LayoutParams(dp(40), dp(40)))
            addView(tv("Add Playlist", 10f, Col.DARK, true).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(MATCH, WRAP))
            setOnClickListener { addDialog() }
            scaleOnFocus(this, 1.06f)
        }
        left.addView(addCard, LinearLayout.LayoutParams(dp(110), dp(110)))
        root.addView(left, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.START or Gravity.CENTER_VERTICAL).apply { leftMargin = dp(40) })

        // RIGHT: scroll list
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(this).apply { addView(list, MATCH, WRAP) },
            FrameLayout.LayoutParams(dp(330), dp(220), Gravity.END or Gravity.CENTER_VERTICAL).apply { rightMargin = dp(40) })

        // bottom toolbar
        root.addView(LinearLayout(this).apply {
            // Flips the sort mode and rebuilds the list at once.
            addPill(this, pill("Sort", R.drawable.ic_sort) { sortByName = !sortByName; refresh() })
            // Clears only the Api disk cache; the playlist list is not rebuilt.
            addPill(this, pill("Reload", R.drawable.ic_history) { Api.clearDisk(); Toast.makeText(this@PlaylistsActivity, L("Reloaded"), Toast.LENGTH_SHORT).show() })
            addPill(this, pill("Settings", R.drawable.ic_settings) { startActivity(Intent(this@PlaylistsActivity, SettingsActivity::class.java)) })
            // finishAffinity closes this activity and every activity below it in the task.
            addPill(this, pill("Exit", R.drawable.ic_exit) { finishAffinity() })
        }, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.END or Gravity.BOTTOM).apply { setMargins(0, 0, dp(24), dp(20)) })

        setContentView(root)
        refresh()
    }

    private fun refresh() {
        list.removeAllViews()
        val all = Store.playlists()
        // The current playlist is taken from the unsorted list, because Store.current is an index
        // into stored order.
        val current = all.getOrNull(Store.current)
        // sortedBy returns a new list, so the saved order is untouched; lowercasing makes the sort
        // case-insensitive.
        val sorted = if (sortByName) all.sortedBy { it.name.lowercase() } else all
        sorted.forEach { p ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(14), dp(10), dp(14), dp(10))
                background = states(shape(Color.WHITE, 12), shape(Color.parseColor("#33FFFFFF"), 12))
                isFocusable = true; isClickable = true
            }
            val left = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            val name = tv(p.name, 12f, Color.WHITE, true); val sub = tv("Xtream", 8f, Color.LTGRAY)
            left.addView(name); left.addView(sub); row.addView(left, LinearLayout.LayoutParams(0, WRAP, 1f))
            val check = ImageView(this).apply { setImageResource(R.drawable.ic_lock) }
            row.addView(check, LinearLayout.LayoutParams(dp(16), dp(16)))
            row.setOnFocusChangeListener { _, f -> name.setTextColor(if (f) Col.DARK else Color.WHITE); sub.setTextColor(if (f) Col.DARK else Color.LTGRAY); check.setColorFilter(if (f) Col.DARK else Color.WHITE) }
            row.setOnClickListener {
                // The index is looked up again in stored order because the rows may be sorted; if
                // indexOf finds nothing it returns -1, which is coerced to the first playlist.
                Store.current = Store.playlists().indexOf(p).coerceAtLeast(0)
                // CLEAR_TASK together with NEW_TASK empties the back stack, so SplashActivity
                // becomes the only activity.
                startActivity(Intent(this, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            // Delete reloads the stored list, removes this entry by equality, saves it, resets the
            // selection to index 0 whichever entry was removed, and then rebuilds the rows.
            row.setOnLongClickListener { AlertDialog.Builder(this).setTitle("${L("Delete")} ${p.name}?").setPositiveButton(L("Delete")) { _, _ -> Store.savePlaylists(Store.playlists().also { it.remove(p) }); Store.current = 0; refresh() }.setNegativeButton(L("Cancel"), null).show(); true }
            list.addView(row, LinearLayout.LayoutParams(MATCH, WRAP).apply { bottomMargin = dp(8) })
            // Focus goes to the current playlist's row; post waits until the row is attached
            // before requesting focus.
            if (current != null && p == current) row.post { row.requestFocus() }
        }
    }

    private fun addDialog() = if (useAppKb(this)) addDialogTv() else addDialogSystem()

    private fun doLogin(name: String, us: String, pw: String) {
        // An empty username or password returns silently, without a message.
        if (us.isEmpty() || pw.isEmpty()) return
        // lifecycleScope cancels the login if the activity is destroyed first.
        lifecycleScope.launch {
            Api.resolveHost()
            if (Api.login(us, pw)) {
                val list = Store.playlists()
                // A blank name is stored as "Max".
                list.add(Playlist(name.ifBlank { "Max" }, us, pw))
                Store.savePlaylists(list)
                // The new playlist is appended, so its index is size - 1, and the splash screen
                // opens with it selected.
                Store.current = list.size - 1
                startActivity(Intent(this@PlaylistsActivity, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            } else {
                Toast.makeText(this@PlaylistsActivity, L("Invalid username or password"), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun addDialogTv() {
        // The field values live in local variables that the getter and setter closures share.
        var name = "Max"; var us = ""; var pw = ""
        val p = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
        // Each field is a pill button whose label shows the current value; a secret value shows
        // one bullet per character, so "abc" appears as three bullets.
        fun field(label: String, get: () -> String, secret: Boolean, set: (String) -> Unit) {
            val btn = pill("", 0, true, 12f, null)
            fun refresh() { val v = get(); btn.text = "${L(label)}:  ${if (secret) "•".repeat(v.length) else v}" }
            // The keyboard callback trims the input, stores it, and then redraws the label.
            btn.setOnClickListener { AppKeyboard(this, label, get(), secret) { set(it.trim()); refresh() }.show() }
            refresh(); p.addView(btn, LinearLayout.LayoutParams(MATCH, WRAP).apply { bottomMargin = dp(8) })
        }
        field("Name", { name }, false) { name = it }
        field("Username", { us }, false) { us = it }
        field("Password", { pw }, true) { pw = it }
        AlertDialog.Builder(this).setTitle(L("Add Playlist")).setView(p)
            .setPositiveButton(L("Login")) { _, _ -> doLogin(name, us, pw) }
            .setNegativeButton(L("Cancel"), null).show()
    }

    private fun addDialogSystem() {
        val p = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
        val nm = EditText(this).apply { hint = L("Name"); setText("Max") }
        val us = EditText(this).apply { hint = L("Username"); setSingleLine() }
        val pw = EditText(this).apply { hint = L("Password"); setSingleLine() }
        p.addView(nm); p.addView(us); p.addView(pw)
        AlertDialog.Builder(this).setTitle(L("Add Playlist")).setView(p)
            .setPositiveButton(L("Login")) { _, _ -> doLogin(nm.text.toString(), us.text.toString().trim(), pw.text.toString().trim()) }
            .setNegativeButton(L("Cancel"), null).show()
    }

    /**
     * Each toolbar pill gets an 8dp left margin, which spaces them evenly in the row.
     */
    private fun addPill(row: LinearLayout, v: View) = row.addView(v, LinearLayout.LayoutParams(WRAP, WRAP).apply { leftMargin = dp(8) })
}
