/*
 * Supplies Arabic translations for the app's English interface text through a single lookup keyed
 * by the English string itself. AR is a fixed, read-only map built once when first accessed. L
 * consults it only when Store.isAr is true. Otherwise, and for any string missing from the
 * map, the English text passes through unchanged. Because the English text doubles as the key,
 * callers need no separate identifiers, but a wording change at a call site must be mirrored here
 * or that text silently stays English. Nothing here writes state.
 */
package com.elneren.cast

/**
 * Lookups are exact and case-sensitive, so "Settings" and "SETTINGS" need separate entries. A key
 * must also match spacing and punctuation, including the double space in "Auto quality: ON  (tap
 * to turn off)". For example, with Arabic on, L("Sort") gives "ترتيب", while L("sort") or L("Sort
 * ") returns its input. mapOf keeps the last value when a key repeats, so a duplicate added later
 * would silently override an earlier entry. Different keys may share one Arabic value, as "Reload"
 * and "Refresh" do. Some keys are fragments like "days left", and L translates only the exact
 * string it is given, never a longer string containing one.
 */
val AR = mapOf(
    // menu
    "Welcome to Max" to "أهلاً بك في ماكس",
    "LIVE TV" to "البث المباشر", "MOVIES" to "الأفلام", "SERIES" to "المسلسلات",
    "SPORT" to "الرياضة", "Playlists" to "القوائم", "Settings" to "الإعدادات",
    "SETTINGS" to "الإعدادات", "Exit" to "خروج",
    // generic
    "Choose a Playlist" to "اختر قائمة",
    "Add a new Playlist with your username and password" to "أضف قائمة جديدة باسم المستخدم وكلمة المرور",
    "Add Playlist" to "إضافة قائمة", "Sort" to "ترتيب", "Reload" to "تحديث",
    "Reloaded" to "تم التحديث",
    "Login" to "دخول", "Cancel" to "إلغاء", "OK" to "موافق", "Delete" to "حذف",
    "Name" to "الاسم", "Username" to "اسم المستخدم", "Password" to "كلمة المرور",
    "Invalid username or password" to "اسم المستخدم أو كلمة المرور غير صحيحة",
    "Login failed" to "فشل تسجيل الدخول", "Connection error" to "خطأ في الاتصال",
    "Done" to "تم",
    // settings
    "Interface size" to "حجم الواجهة", "Normal" to "عادي", "Large" to "كبير",
    "X-Large" to "كبير جداً", "XX-Large" to "ضخم",
    "Language" to "اللغة",
    "Auto" to "تلقائي", "Auto quality (by network speed)" to "الجودة التلقائية (حسب سرعة الإنترنت)",
    "On" to "تشغيل", "Off" to "إيقاف",
    "Live stream format" to "صيغة البث المباشر", "Default video size" to "حجم الفيديو الافتراضي",
    "Fit" to "ملائم", "Stretch" to "تمديد", "Zoom" to "تكبير",
    "Player" to "المشغّل", "Auto (VLC on error)" to "تلقائي (VLC عند الخطأ)",
    "Software audio decoder (FFmpeg)" to "فك تشفير الصوت (FFmpeg)",
    "Preload posters at start" to "تحميل البوسترات عند الفتح", "Reload data" to "إعادة تحميل البيانات",
    "Show hidden categories" to "إظهار التصنيفات المخفية",
    "Clear favorites" to "مسح المفضلة", "Clear history" to "مسح السجل",
    "About" to "حول",
    // lists
    "Search" to "بحث", "Favorites" to "المفضلة", "History" to "السجل",
    "Continue" to "متابعة المشاهدة", "Latest" to "الأحدث", "Catch Up" to "إعادة المشاهدة",
    "Pin Category" to "تثبيت التصنيف", "Hide Category" to "إخفاء التصنيف",
    "Select a category first" to "اختر تصنيفاً أولاً", "Default" to "افتراضي",
    "Recently added" to "المضاف حديثاً", "Add to My List" to "إضافة إلى قائمتي",
    "Remove from My List" to "إزالة من قائمتي",
    "NOT FOUND" to "غير موجود", "Loading..." to "جاري التحميل...",
    // details
    "Play" to "تشغيل", "Start over" to "البدء من جديد", "Episodes" to "الحلقات",
    "Trailer" to "الإعلان", "Resume" to "متابعة", "Stopped at" to "توقفت عند",
    "Finished" to "انتهيت من", "Next" to "التالية", "No trailer" to "لا يوجد إعلان",
    "No app to open trailer" to "لا يوجد تطبيق لفتح الإعلان",
    "No episodes" to "لا توجد حلقات", "Seasons" to "مواسم", "Season" to "الموسم",
    "Watched" to "تمت المشاهدة",
    "Some material may not be suitable for children under" to "قد لا يناسب بعض المحتوى الأطفال دون سن",
    // tv
    "Channels" to "القنوات", "Refresh" to "تحديث", "Yesterday" to "أمس", "Today" to "اليوم",
    "Tomorrow" to "غداً", "No matches" to "لا توجد مباريات",
    "Match schedule unavailable" to "جدول المباريات غير متاح",
    "No channel listed" to "لا توجد قناة ناقلة",
    "Not found in your channels" to "غير موجودة في قنواتك",
    // options/player
    "OPTIONS" to "الخيارات", "Audio" to "الصوت", "Subtitle" to "الترجمة",
    "Subtitle Inactive" to "بدون ترجمة",
    "No EPG data" to "لا توجد بيانات البرنامج",
    "Playback error" to "خطأ في التشغيل", "VLC error" to "خطأ في VLC",
    "No tracks" to "لا توجد مسارات",
    "Slow network - buffering increased" to "الإنترنت بطيء - تمت زيادة التخزين المؤقت",
    "Slow network - switched to" to "الإنترنت بطيء - تم التحويل إلى",
    "Auto quality on" to "تم تشغيل الجودة التلقائية",
    "Auto quality off" to "تم إيقاف الجودة التلقائية",
    // quality, size and speed entries
    "Auto quality: ON  (tap to turn off)" to "الجودة التلقائية: تشغيل (اضغط للإيقاف)",
    "Auto quality: OFF  (tap to turn on)" to "الجودة التلقائية: إيقاف (اضغط للتشغيل)",
    "Video quality" to "جودة الفيديو",
    "Video quality..." to "جودة الفيديو...",
    "Quality" to "الجودة",
    "Stream quality" to "جودة البث",
    "Stream quality: Auto" to "جودة البث: تلقائي",
    "Size: Fit" to "الحجم: ملائم",
    "Size: Stretch" to "الحجم: تمديد",
    "Size: Zoom" to "الحجم: تكبير",
    "Speed 0.75x" to "السرعة 0.75x",
    "Speed 1.0x" to "السرعة 1.0x",
    "Speed 1.25x" to "السرعة 1.25x",
    "Speed 1.5x" to "السرعة 1.5x",
    "Keyboard" to "لوحة المفاتيح", "On-screen (app)" to "داخل التطبيق",
    "System" to "النظام",
    // keyboard labels/actions
    "Shift" to "Aa", "Symbols" to "رموز", "ABC" to "ABC", "Space" to "مسافة",
    "Clear" to "مسح",
    // show/hide
    "Show" to "إظهار", "Hide" to "إخفاء",
    // timezone setting
    "Egypt time" to "توقيت مصر", "Jordan time" to "توقيت الأردن", "Egypt + Jordan" to "مصر + الأردن",
    "Match times" to "توقيت المباريات", "EG" to "مصر", "JO" to "الأردن",
    // update dialog words
    "Update available" to "يوجد تحديث جديد", "Update now" to "تحديث الآن",
    "Later" to "لاحقاً", "Downloading update..." to "جاري تحميل التحديث...",
    "Check for updates" to "البحث عن تحديث", "You have the latest version" to "لديك آخر إصدار",
    "Allow installing apps, then tap Update again" to "اسمح بتثبيت التطبيقات ثم اضغط تحديث مرة أخرى",
    "Invalid update file" to "ملف التحديث غير صالح",
    "Download failed" to "فشل التحميل",
    // playlist details (expiry, connections, status)
    "Expires" to "ينتهي", "Expired" to "منتهي",
    "days left" to "يوم متبقي", "Unlimited" to "غير محدود",
    "Expiry date" to "تاريخ الانتهاء", "Connections" to "الاتصالات",
    "Status" to "الحالة", "Active" to "نشط", "Disabled" to "موقوف",
    "Banned" to "محظور", "Trial" to "تجريبي",
    // player switcher
    "Switch to ExoPlayer" to "التحويل إلى ExoPlayer",
    "Switch to VLC" to "التحويل إلى VLC"
)

/** Returns the Arabic text for [s] when Arabic is selected and a translation exists, else [s] unchanged. */
fun L(s: String): String = if (Store.isAr) AR[s] ?: s else s
