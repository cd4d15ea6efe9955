/*
 * Converts Egyptian clock times to a fixed UTC+3 clock, working out Egypt's summer-time window
 * from last-weekday-of-month rules.
 */
package com.elneren.cast

object TimeZones {
  // last <dow> of month (month 0-based; dow: Calendar.SUNDAY=1 .. SATURDAY=7)
  private fun lastDay(year: Int, month: Int, dow: Int): Int {
    // Clearing drops the current time fields; the loop then walks back from the month's final day
    // until the weekday matches, which takes at most six steps.
    val c = java.util.Calendar.getInstance(); c.clear(); c.set(year, month, 1)
    var d = c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)
    while (true) { c.set(year, month, d); if (c.get(java.util.Calendar.DAY_OF_WEEK) == dow) return d; d-- }
  }
  // Egypt: summer (UTC+3) between last Fri of April and last Thu of October; +2 otherwise
  private fun egyptOffset(y: Int, m: Int, d: Int): Int {
    val start = lastDay(y, 3, java.util.Calendar.FRIDAY)
    val end = lastDay(y, 9, java.util.Calendar.THURSDAY)
    // Both boundary days count as summer; months are 0-based, so 3 is April and 9 is October.
    val summer = (m > 3 || (m == 3 && d >= start)) && (m < 9 || (m == 9 && d <= end))
    return if (summer) 3 else 2
  }

  // converts an Egyptian time on the given date ("yyyy-MM-dd", "HH:mm") to Jordan time (UTC+3),
  // e.g. "21:00" becomes "22:00" in winter and stays "21:00" in summer, with a trailing
  // " +1"/" -1" when the shift crosses midnight.
  fun jordan(date: String, time: String): String = try {
    val (y, m, d) = date.split("-").map(String::toInt)
    val (hh, mm) = time.split(":").map(String::toInt)
    val delta = 3 - egyptOffset(y, m - 1, d)       // e.g. winter: 3 - 2 = +1
    val m0 = hh * 60 + mm + delta * 60
    // For example, 23:30 in winter gives 1410 + 60 = 1470 minutes, which is past 1440, so the
    // result is 00:30 +1.
    val rollover = when { m0 >= 24 * 60 -> " +1"; m0 < 0 -> " -1"; else -> "" }
    val t = (m0 % (24 * 60) + 24 * 60) % (24 * 60)
    "%02d:%02d%s".format(t / 60, t % 60, rollover)
  } catch (_: Exception) { time }   // malformed input → return time as-is
}
