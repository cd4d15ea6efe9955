/*
 * Offers a one-line text prompt that uses either the app's own keyboard or a system dialog, plus a
 * list sorter chosen by mode number.
 */
package com.elneren.cast

import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog

fun BaseActivity.askText(title: String, cb: (String) -> Unit) {
    val ctx = this
    // When useAppKb is true, AppKeyboard takes the place of the dialog and the method returns
    // early, so only one prompt ever opens.
    if (useAppKb(ctx)) {
        AppKeyboard(ctx, title, "", false, Store.isAr) { cb(it.trim()) }.show()
        return
    }
    val e = EditText(ctx).apply { setSingleLine(); hint = L("Search") }
    val wrap = FrameLayout(ctx).apply { setPadding(dp(ctx, 20), dp(ctx, 8), dp(ctx, 20), 0); addView(e) }
    AlertDialog.Builder(ctx).setTitle(L(title)).setView(wrap)
        .setPositiveButton(L("OK")) { _, _ -> cb(e.text.toString().trim()) }
        .setNegativeButton(L("Cancel"), null).show()
}
@JvmName("askTextFor") fun askText(a: BaseActivity, title: String, cb: (String) -> Unit) = a.askText(title, cb)

/**
 * Mode 1 sorts names A to Z ignoring case, 2 sorts Z to A, and 3 puts the largest added value
 * first; any other mode returns l as it is.
 */
fun sortItems(l: List<Item>, mode: Int): List<Item> = when (mode) {
    1 -> l.sortedBy { it.name.lowercase() }
    2 -> l.sortedByDescending { it.name.lowercase() }
    3 -> l.sortedByDescending { it.added }
    else -> l
}
