/*
 * Shows an on-screen keyboard in a dialog. It edits a text buffer seeded with the initial string
 * and passes the final text to done only when OK is tapped. show builds the dialog once: a title,
 * a preview line, a key area that rebuild regenerates from the mode flags, a modifier row that
 * flips those flags, and a bottom row. Every edit goes through the shared StringBuilder and is
 * followed by refresh, so the preview always matches the buffer. Hardware key presses reach the
 * same buffer through the dialog's key listener.
 */
package com.elneren.cast

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Custom in-app on-screen keyboard dialog. Supports Arabic + English + Symbols.
 */
class AppKeyboard(
    private val ctx: Context,
    private val title: String,
    init: String,
    private val secret: Boolean,
    startArabic: Boolean = false,
    private val done: (String) -> Unit,
) {
    /**
     * Holds the typed text; Cancel dismisses without ever passing it to done.
     */
    private val sb = StringBuilder(init)
    /**
     * Only has an effect when secret is true; the Show/Hide key toggles it.
     */
    private var reveal = false
    private var shift = false
    private var sym = false
    /**
     * In rebuild, symbols mode wins over Arabic. Toggling the language always resets sym to false.
     */
    private var ar = startArabic
    private var dlg: Dialog? = null
    private lateinit var shown: TextView
    private lateinit var keyArea: LinearLayout

    /**
     * Each character becomes one equal-weight key, so rows with more characters get narrower keys.
     */
    private val letters = listOf("1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm._-")
    private val arabic = listOf("1234567890", "ضصثقفغعهخحجد", "شسيبلاتنمكطذ", "ئءؤرىةوزظ", "أإآ،؟.-_")
    private val symbols = listOf("1234567890", "!@#\$%^&*()", "/:;=+?,~|\\", "`'\"<>[]{}", "-_.@+=:;!?")

    /**
     * Masked text shows one bullet per buffered character, so a 5-character secret appears as five
     * bullets. The trailing " _" is added in both cases.
     */
    private fun refresh() { shown.text = (if (secret && !reveal) "•".repeat(sb.length) else sb.toString()) + " _" }
    private fun append(s: String) { sb.append(s); refresh() }
    /**
     * Does nothing on an empty buffer, so Delete or hardware DEL on empty text is ignored.
     */
    private fun backspace() { if (sb.isNotEmpty()) { sb.setLength(sb.length - 1); refresh() } }

    /**
     * Keys are sized by weight from zero base width, so a 2.6-weight key is 2.6 times as wide as a
     * 1-weight key in the same row.
     */
    private fun key(label: String, w: Float, act: (TextView) -> Unit): TextView =
        pill(ctx, label, 0, true, 13f, null).apply {
            gravity = Gravity.CENTER; setPadding(dp(ctx, 4), 0, dp(ctx, 4), 0)
            setOnClickListener { act(this) }
            layoutParams = LinearLayout.LayoutParams(0, dp(ctx, 42), w).apply { setMargins(dp(ctx, 2), dp(ctx, 2), dp(ctx, 2), dp(ctx, 2)) }
        }

    private fun row(): LinearLayout = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }

    /** Rebuild the letter/symbol key area for the current shift/layout mode. */
    private fun rebuild() {
        keyArea.removeAllViews()
        val rowsData = when {
            sym -> symbols
            ar -> arabic
            else -> letters
        }
        val isEn = !ar && !sym
        for (r in rowsData) {
            val lr = row()
            for (ch in r) {
                var label = ch
                // Shift uppercases only letters, and only in the English layout; digits and
                // punctuation keep their character.
                if (isEn && shift && ch.isLetter()) label = ch.uppercaseChar()
                // The key appends its own displayed label, so a shifted key inserts the uppercase
                // letter.
                lr.addView(key(label.toString(), 1f) { append(it.text.toString()) })
            }
            keyArea.addView(lr, LinearLayout.LayoutParams(MATCH, WRAP))
        }
    }

    fun show() {
        val d = Dialog(ctx); dlg = d
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 16), dp(ctx, 12))
            background = shape(ctx, Color.parseColor("#F2151A38"), 16)
        }
        box.addView(tv(ctx, title, 12f, Color.WHITE, true))
        shown = tv(ctx, "_", 16f, Col.ORANGE, true).apply {
            setPadding(dp(ctx, 10), dp(ctx, 8), dp(ctx, 10), dp(ctx, 8)); background = shape(ctx, Color.parseColor("#33FFFFFF"), 10)
        }
        box.addView(shown, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(ctx, 8); bottomMargin = dp(ctx, 8) })

        // Dynamic key area (rebuilt per mode)
        keyArea = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        box.addView(keyArea, LinearLayout.LayoutParams(MATCH, WRAP))
        rebuild()

        // modifier row: Shift / Symbols / Arabic-English toggle
        val mod = row()
        // Shift only flips the case flag and rebuilds the keys. It stays on until tapped again
        // rather than resetting after one character.
        val btnShift = key("Shift", 1.2f) { shift = !shift; rebuild() }
        // The real listeners for Symbols and Arabic are set below, once all three buttons exist,
        // because each handler changes another button's text or visibility.
        val btnSym = key("Symbols", 1.3f) { }
        val btnAr = key(if (ar) "EN" else "عربي", 1.2f) { }
        btnShift.visibility = if (ar) View.GONE else View.VISIBLE
        btnSym.setOnClickListener { sym = !sym; btnSym.text = L(if (sym) "ABC" else "Symbols"); rebuild() }
        btnAr.setOnClickListener {
            // Switching language also leaves symbols mode and restores that button's label, so the
            // new layout's letters appear at once.
            ar = !ar; sym = false; btnSym.text = L("Symbols"); btnAr.text = if (ar) "EN" else "عربي"
            btnShift.visibility = if (ar) View.GONE else View.VISIBLE; rebuild()
        }
        mod.addView(btnShift); mod.addView(btnSym); mod.addView(btnAr)
        mod.addView(key("Space", 2.6f) { append(" ") })
        mod.addView(key("Delete", 1.3f) { backspace() })
        mod.addView(key("Clear", 1.2f) { sb.setLength(0); refresh() })
        box.addView(mod, LinearLayout.LayoutParams(MATCH, WRAP))

        // bottom row
        val bottom = row()
        if (secret) {
            val btnReveal = key("Show", 1f) { reveal = !reveal; it.text = L(if (reveal) "Hide" else "Show"); refresh() }
            bottom.addView(btnReveal)
        }
        bottom.addView(key("Cancel", 1f) { d.dismiss() })
        bottom.addView(key("OK", 1f) { done(sb.toString()); d.dismiss() })
        box.addView(bottom, LinearLayout.LayoutParams(MATCH, WRAP))

        d.setContentView(box)
        // DEL removes one character, and any printing key with a nonzero Unicode value is
        // appended. Other keys and all key-up events return false, leaving them to the dialog's
        // default handling.
        d.setOnKeyListener { _, code, e ->
            if (e.action == KeyEvent.ACTION_DOWN) {
                when {
                    code == KeyEvent.KEYCODE_DEL -> { backspace(); true }
                    e.isPrintingKey && e.unicodeChar != 0 -> { append(e.unicodeChar.toChar().toString()); true }
                    else -> false
                }
            } else false
        }
        refresh()
        d.show()
        d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Width is 80% of the screen width, capped at dp(ctx, 820); on a 1000-pixel-wide screen
        // the first term is 800. Height wraps the content.
        d.window?.setLayout(minOf((ctx.resources.displayMetrics.widthPixels * 0.80f).toInt(), dp(ctx, 820)), WRAP)
        // The second key row is the first non-digit row in every layout. Focus goes to its first
        // key.
        keyArea.getChildAt(1).let { (it as? LinearLayout)?.getChildAt(0)?.requestFocus() }
    }
}
