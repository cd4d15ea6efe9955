/*
 * Plain RecyclerView holder that only wraps a view, with no binding.
 */
package com.elneren.cast

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class VH(v: View) : RecyclerView.ViewHolder(v)
