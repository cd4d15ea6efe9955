/*
 * Reads the first run of digits in info.age as an Int, so "12 years" gives 12, while text with no
 * digits, or a number too large for an Int, gives 0.
 */
package com.elneren.cast

fun Item.ageNumber(info: Info): Int = Regex("\\d+").find(info.age)?.value?.toIntOrNull() ?: 0
@JvmName("ageNumberFor") fun ageNumber(item: Item, info: Info): Int = item.ageNumber(info)
