/*
 * Bundles a title, an icon number, an optional Cat and a special string as one value.
 */
package com.elneren.cast

data class Row(val title: String, val icon: Int, val cat: Cat?, val special: String)
