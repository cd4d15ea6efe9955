/*
 * Wraps a list in a RecyclerView adapter. Row views come from make and are filled by bind with the
 * item and its position. set swaps the whole list and redraws every row.
 */
package com.elneren.cast

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

// ---------- Small list adapter helper ----------
class Adapter<T>(
    var list: List<T>,
    val make: (ViewGroup) -> View,
    val bind: (View, T, Int) -> Unit,
) : RecyclerView.Adapter<VH>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(make(parent))

    override fun onBindViewHolder(holder: VH, position: Int) {
        bind(holder.itemView, list[position], position)
    }
    override fun getItemCount(): Int = list.size
    fun set(l: List<T>) { list = l; notifyDataSetChanged() }
}
