/*
 * Scans anchor tags whose href contains MC_MatcheDetails, splits each anchor's inner HTML into
 * text nodes, and turns those nodes into either a RawMatch or a league title. Anchors are handled
 * in page order. A title sets the league that every later match takes, until the next title
 * replaces it. matchFrom finds the time node, takes the home team just before it and the away team
 * just after it, reads the score, and looks for the status and channel in the nodes that come
 * before the home team.
 */
package com.elneren.cast

/**
 * يحلّل صفحة HTML ويستخرج المباريات.
 * كل مباراة = رابط <a> يحتوي href فيه على MC_MatcheDetails، ويضم فريقين ونتيجة ووقتاً،
 * إضافة إلى الحالة والقناة إن وُجدتا. يُفكَّك الرابط بالنص.
 */
object SportParser {

    // علامات "حالة/حدث" تستبعد من القناة وتُستخرج كحالة/جولة
    private val statusRe = Regex("انتهت|لم تبدأ|لم تبدا|مباشر|جارية|تأجلت|ملغ|الشوط|استراحة|بعد قليل|قريبا")
    private val roundRe = Regex("الأسبوع|الاسبوع|الجولة|دور|ربع|نصف|النهائي|ذهاب|إياب|عودة|المجموعة|مرحلة|الملحق|المباراة")
    // إشارات تدل أن النص اسم قناة بث
    private val chanRe = Regex(
        "sport|bein|\\bon\\b|ssc|dazn|\\btod\\b|starz|thmanyah|hd|قناة|سبورت|ثمانية|بى ان|بي ان|بي إن|أون|اون|" +
        "الكأس|الكاس|الرياضية|الرياضيه|ستارز|الأولى|الاولى|تطبيق",
        RegexOption.IGNORE_CASE
    )
    private val timeRe = Regex("(\\d{1,2}):(\\d{2})")
    private val onlyNum = Regex("[\\d\\s\\-–:]+")

    private fun decode(s: String): String {
        var x = s
            .replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'")
        // Named entities are replaced first, then decimal and hex numeric references; for example
        // "&#65;" becomes "A", and a number that is no code point stays as written.
        x = Regex("&#(\\d+);").replace(x) { codePoint(it.groupValues[1].toIntOrNull()) ?: it.value }
        x = Regex("&#x([0-9a-fA-F]+);").replace(x) { codePoint(it.groupValues[1].toIntOrNull(16)) ?: it.value }
        return x
    }

    private fun codePoint(cp: Int?): String? = cp?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) }

    private fun nodes(inner: String): List<String> {
        val noScript = Regex("(?is)<(script|style)[^>]*>.*?</\\1>").replace(inner, " ")
        // Each tag becomes a line break, so every text run becomes its own node; repeated
        // neighbours then collapse, so ["A","A","B"] gives ["A","B"].
        val nl = Regex("<[^>]*>").replace(noScript, "\n")
        val list = mutableListOf<String>()
        for (raw in nl.split("\n")) {
            val t = Regex("\\s+").replace(decode(raw), " ").trim()
            if (t.isEmpty()) continue
            if (list.isEmpty() || list.last() != t) list.add(t)   // إزالة التكرار المتتالي داخل الرابط
        }
        return list
    }

    fun parse(html: String): List<RawMatch> {
        val out = mutableListOf<RawMatch>()
        val aRe = Regex("<a\\s([^>]*)>(.*?)</a>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
        val hrefRe = Regex("href\\s*=\\s*[\"']([^\"']*)[\"']")
        var league = ""
        for (a in aRe.findAll(html)) {
            val attrs = a.groupValues[1]
            // Anchors without a quoted href are skipped.
            val href = hrefRe.find(attrs)?.groupValues?.get(1) ?: continue
            if (!href.contains("MC_MatcheDetails")) continue
            val n = nodes(a.groupValues[2])
            if (n.isEmpty()) continue
            // An anchor is a match if its href has /match/ or any node holds a time; otherwise it
            // is treated as a possible title.
            if (href.contains("/match/") || n.any { timeRe.containsMatchIn(it) }) {
                matchFrom(n, league)?.let { out.add(it) }
            } else {
                // عنوان بطولة (رابط مكرر الاسم) ← يصبح league للمباريات التالية
                if (n.size <= 2) {
                    val w = n[0].split(" ")
                    val half = w.size / 2
                    // A doubled name is halved: "Premier League Premier League" has 4 words with
                    // equal halves, giving "Premier League". An odd word count or unequal halves
                    // keeps n[0], and titles with more than two nodes leave league unchanged.
                    league = if (w.size % 2 == 0 && w.take(half) == w.drop(half)) w.take(half).joinToString(" ") else n[0]
                }
            }
        }
        return out
    }

    private fun matchFrom(n: List<String>, league: String): RawMatch? {
        val ti = n.indexOfLast { timeRe.containsMatchIn(it) }
        if (ti < 0) return null
        val time = timeRe.find(n[ti])!!.value
        // The time is removed so the score pattern cannot match it: "20:00 2-1" leaves " 2-1",
        // which gives "2:1".
        val leftover = n[ti].replace(time, " ")
        var score = Regex("(\\d+)\\s*[-–:]\\s*(\\d+)").find(leftover)
            ?.let { "${it.groupValues[1]}:${it.groupValues[2]}" } ?: ""

        var k = ti - 1
        val numeric = mutableListOf<String>()
        // Walks back over nodes that hold only digits and separators, so k stops on the home team;
        // if every earlier node is numeric, there is no home team and the result is null.
        while (k >= 0 && onlyNum.matches(n[k])) { numeric.add(n[k]); k-- }
        if (k < 0) return null
        if (score.isEmpty()) {
            // Fallback score from the numeric nodes in page order: ["2","1"] gives "2:1".
            val nums = numeric.reversed().flatMap { Regex("\\d+").findAll(it).map { m -> m.value }.toList() }
            if (nums.size >= 2) score = "${nums[0]}:${nums[1]}"
        }
        val home = n[k]
        // The away team must be the node right after the time node.
        val away = n.getOrNull(ti + 1) ?: return null

        // Only nodes before the home team are searched, and a channel is rejected if it also
        // matches the status or round pattern.
        val between = n.subList(0, k)
        val status = between.firstOrNull { statusRe.containsMatchIn(it) } ?: ""
        val channel = between.firstOrNull { t ->
            !statusRe.containsMatchIn(t) && !roundRe.containsMatchIn(t) && chanRe.containsMatchIn(t)
        } ?: ""
        // لا تُعرض نتيجة لمباراة لم تبدأ
        if (status.contains("لم تبدأ") || status.contains("لم تبدا")) score = ""
        return RawMatch(league, home, away, time, score, channel, status)
    }
}
