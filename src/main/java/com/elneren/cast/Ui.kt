/*
 * Builds the app's styled widgets (text labels, pills, category rows) from rounded shapes plus
 * focus, press and selected state lists, creates ExoPlayer instances, and formats durations,
 * account expiry, poster URLs and search keys. Every size goes through dp and every text size is
 * multiplied by Store.k, so one setting rescales the whole UI. Widgets pair a states() background
 * with a colors() text tint, so text and icons invert together when a view gains focus. newPlayer
 * first tries an optional ffmpeg renderers factory and falls back to the default Media3 renderers.
 */
package com.elneren.cast

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// theme + view builders + player config.

const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
/**
 * Group 1 is the path prefix, group 2 the size segment (original, wN, or wN_and_hN_suffix) and
 * group 3 the slash; posterUrl keeps groups 1 and 3, so ".../t/p/original/a.jpg" becomes
 * ".../t/p/w342/a.jpg".
 */
private val tmdbRe = Regex("(image\\.tmdb\\.org/t/p/)(original|w\\d+(?:_and_h\\d+_[a-z0-9]+)?)(/)")

// dp scaled by Store.k so the whole app can be sized Small/Medium/Large.
fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density * Store.k + 0.5f).toInt()
@JvmName("dpFor") fun dp(c: Context, v: Int): Int = c.dp(v)

/**
 * Radius and stroke width are in dp; the stroke is only added when strokeW is positive, so the
 * default gives a borderless fill.
 */
fun Context.shape(fill: Int, radius: Int, strokeW: Int = 0, stroke: Int = 0) =
    GradientDrawable().apply {
        setColor(fill); cornerRadius = dp(radius).toFloat()
        if (strokeW > 0) setStroke(dp(strokeW), stroke)
    }
@JvmName("shapeFor") fun shape(c: Context, fill: Int, radius: Int, strokeW: Int = 0, stroke: Int = 0) = c.shape(fill, radius, strokeW, stroke)

/**
 * StateListDrawable uses the first matching entry in insertion order, so focus beats selected,
 * press reuses the focused look, and the empty state set must stay last or it would match
 * everything.
 */
fun states(focused: Drawable, normal: Drawable, selected: Drawable? = null) = StateListDrawable().apply {
    addState(intArrayOf(android.R.attr.state_focused), focused)
    addState(intArrayOf(android.R.attr.state_pressed), focused)
    if (selected != null) addState(intArrayOf(android.R.attr.state_selected), selected)
    addState(intArrayOf(), normal)
}

/**
 * The order matches states(); selected defaults to normal, so views without a selected look keep
 * their usual colour.
 */
fun colors(focused: Int, normal: Int, selected: Int = normal) = ColorStateList(
    arrayOf(
        intArrayOf(android.R.attr.state_focused),
        intArrayOf(android.R.attr.state_pressed),
        intArrayOf(android.R.attr.state_selected),
        intArrayOf()
    ),
    intArrayOf(focused, focused, selected, normal)
)

/**
 * Text size is multiplied by Store.k so labels scale along with dp-based sizes.
 */
fun Context.tv(s: String, sp: Float, color: Int = Color.WHITE, bold: Boolean = false) =
    // s is a stable English key; shown text follows the current language.
    AppCompatTextView(this).apply {
        text = L(s)
        textSize = sp * Store.k; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD
    }
@JvmName("tvFor") fun tv(c: Context, s: String, sp: Float, color: Int = Color.WHITE, bold: Boolean = false) = c.tv(s, sp, color, bold)

/**
 * A resId of 0 means no icon; mutate() keeps bounds and tint from leaking to other users of the
 * same drawable, and the !! throws if the resource is missing.
 */
private fun TextView.loadIcon(size: Int, resId: Int): Drawable? =
    if (resId == 0) null else ContextCompat.getDrawable(context, resId)!!.mutate()
        .apply { setBounds(0, 0, context.dp(size), context.dp(size)) }

/**
 * Bounds must already be set because the relative compound setter uses them as given; a null tint
 * leaves the current tint list alone.
 */
fun TextView.setIcons(start: Int, end: Int, size: Int, tint: ColorStateList?) {
    setCompoundDrawablesRelative(loadIcon(size, start), null, loadIcon(size, end), null)
    if (tint != null) TextViewCompat.setCompoundDrawableTintList(this, tint)
}
@JvmName("setIconsFor") fun setIcons(t: TextView, start: Int, end: Int, size: Int, tint: ColorStateList?) = t.setIcons(start, end, size, tint)

/**
 * Replaces any existing focus listener; the view grows on focus and returns to 1 when focus is
 * lost, over 120 ms.
 */
fun View.scaleOnFocus(s: Float = 1.08f) {
    setOnFocusChangeListener { v, f -> v.animate().scaleX(if (f) s else 1f).scaleY(if (f) s else 1f).setDuration(120).start() }
}
@JvmName("scaleOnFocusFor") fun scaleOnFocus(v: View, s: Float = 1.08f) = v.scaleOnFocus(s)

fun Context.pill(
    label: String, icon: Int = 0,
    border: Boolean = true, sp: Float = 11f, click: (() -> Unit)? = null,
) = AppCompatTextView(this).apply {
    text = L(label)
    textSize = sp * Store.k; typeface = Typeface.DEFAULT_BOLD
    gravity = Gravity.CENTER_VERTICAL
    setPadding(dp(12), dp(6), dp(14), dp(6))
    isFocusable = true; isClickable = true
    // Text and icon share this tint, so both turn dark when the focused background turns white.
    val tintSel = colors(Col.DARK, Color.WHITE, Color.WHITE)
    setTextColor(tintSel)
    val base = if (border) shape(0x55000000, 20, 1, Color.WHITE) else shape(0x00000000, 20)
    // No selected drawable is passed, so a selected pill keeps its base look.
    background = states(shape(Color.WHITE, 20), base)
    if (icon != 0) {
        setIcons(icon, 0, 14, tintSel)
        compoundDrawablePadding = dp(6)
    }
    // The pill stays focusable and clickable even when no click handler is given.
    click?.let { c -> setOnClickListener { c() } }
}
@JvmName("pillFor") fun pill(c: Context, label: String, icon: Int = 0, border: Boolean = true, sp: Float = 11f, click: (() -> Unit)? = null) =
    c.pill(label, icon, border, sp, click)

/**
 * The text is left empty here and is filled in by the caller; long names end in an ellipsis on one
 * line.
 */
fun Context.catRow() = AppCompatTextView(this).apply {
    textSize = 12f * Store.k; typeface = Typeface.DEFAULT_BOLD
    gravity = Gravity.CENTER_VERTICAL
    setPadding(dp(12), dp(9), dp(10), dp(9))
    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
    isFocusable = true; isClickable = true
    setTextColor(colors(Col.DARK, Color.WHITE, Color.WHITE))
    background = states(shape(Col.LAV, 18), shape(0x00000000, 18), shape(Col.SEL, 18))
}
@JvmName("catRowFor") fun catRow(c: Context) = c.catRow()

/**
 * Icons are rebuilt on every bind, so a reused row loses the chevron when it is no longer
 * selected.
 */
fun TextView.bindCat(icon: Int, selected: Boolean) {
    isSelected = selected
    setIcons(icon, if (selected) R.drawable.ic_chevron else 0, 12, colors(Col.DARK, Color.WHITE, Color.WHITE))
    compoundDrawablePadding = context.dp(6)
}
@JvmName("bindCatFor") fun bindCat(t: TextView, icon: Int, selected: Boolean) = t.bindCat(icon, selected)

// ── ffmpeg (Next ext) system — best effort, Media3 default fallback ──
private fun nextFactory(c: Context): DefaultRenderersFactory? = try {
    // The class is loaded by reflection, so an absent library or a failed cast returns null
    // instead of crashing.
    Class.forName("io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory")
        .getConstructor(Context::class.java).newInstance(c) as DefaultRenderersFactory
} catch (e: Throwable) { null }

/**
 * The ffmpeg path runs only when Store.ffmpeg is set and the factory loads; any failure while
 * setting it up or building falls through to the plain factory.
 */
fun newPlayer(c: Context, boost: Int = 0): ExoPlayer {
    val http = DefaultHttpDataSource.Factory().setUserAgent("Max/1.0")
        .setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(15000).setReadTimeoutMs(20000)
    if (Store.ffmpeg) {
        val f = nextFactory(c)
        if (f != null) try {
            f.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .setEnableDecoderFallback(true)
            return buildPlayer(c, http, boost, f)
        } catch (_: Throwable) {}
    }
    val plain = DefaultRenderersFactory(c).setEnableDecoderFallback(true)
    return buildPlayer(c, http, boost, plain)
}

private fun buildPlayer(c: Context, http: DefaultHttpDataSource.Factory, boost: Int, rf: DefaultRenderersFactory): ExoPlayer {
    val b = ExoPlayer.Builder(c, rf).setMediaSourceFactory(DefaultMediaSourceFactory(http))
    when (boost) {
        // Arguments are min buffer, max buffer, buffer before playback, and buffer after a
        // rebuffer, in ms; any boost other than 1 or 2 keeps the default load control.
        1 -> b.setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(30000, 90000, 4000, 12000).build())
        2 -> b.setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(45000, 120000, 6000, 20000).build())
    }
    return b.build()
}

/**
 * Replaces the current item, starts at startMs, and plays as soon as it is ready.
 */
fun ExoPlayer.playUrl(url: String, startMs: Long = 0) {
    setMediaItem(MediaItem.fromUri(url), startMs); prepare(); playWhenReady = true
}

/**
 * Any unknown type falls back to the SPO pair.
 */
fun headerColors(type: String): Pair<Int, Int> = when (type) {
    "series" -> Col.SER1 to Col.SER2
    "movie" -> Col.MOV1 to Col.MOV2
    "live" -> Col.LIVE1 to Col.LIVE2
    else -> Col.SPO1 to Col.SPO2
}

/**
 * 3725000 ms gives 3725 s, so 1 h, 2 min and 5 s, shown as "1:02:05"; 65000 ms gives "01:05".
 */
fun fmtMs(ms: Long): String {
    val s = ms / 1000; val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%02d:%02d".format(m, sec)
}

fun expiryDate(a: Account): String {
    // exp is in epoch seconds; zero or a negative value means no expiry.
    if (a.exp <= 0) return L("Unlimited")
    // Western digits always, in the active language (ar-u-nu-latn).
    val loc = if (Store.isAr) Locale.forLanguageTag("ar-u-nu-latn") else Locale.ENGLISH
    return SimpleDateFormat("dd MMM yyyy", loc).format(Date(a.exp * 1000))
}

// returns "Label: date (X days left)" plus a status color. status keys are English;
// shown via L.
fun expiryLine(a: Account): Pair<String, Int> {
    // The unlimited case is checked first so that an exp of 0 is never reported as expired.
    if (a.exp <= 0) return L("Expires") + ": " + L("Unlimited") to 0xFF6EE7A0.toInt()
    if (a.exp * 1000L < System.currentTimeMillis()) return L("Expired") + ": " + expiryDate(a) to 0xFFFF5D5D.toInt()
    // Integer division rounds down, so 2.9 days left shows as 2 and takes the 3-days-or-fewer
    // colour.
    val days = (a.exp * 1000L - System.currentTimeMillis()) / 86400000L
    val col = when { days <= 3 -> 0xFFFF5D5D.toInt(); days <= 10 -> 0xFFFFB020.toInt(); else -> 0xFF6EE7A0.toInt() }
    return L("Expires") + ": " + expiryDate(a) + "  (" + days + " " + L("days left") + ")" to col
}

// set a TMDB poster URL's size to w342; non-TMDB URLs are left as they are.
fun posterUrl(u: String): String = tmdbRe.replace(u) {
    "${it.groupValues[1]}w342${it.groupValues[3]}"
}

// Arabic-insensitive key: lowercase; strip tashkeel/tatweel; normalize alef/ya/ta.
fun normSearch(s: String): String = s.lowercase()
    .replace(Regex("[\\u064B-\\u0652\\u0640]"), "")
    .replace('\u0623', '\u0627').replace('\u0625', '\u0627').replace('\u0622', '\u0627')
    .replace('\u0649', '\u064A').replace('\u0629', '\u0647')
