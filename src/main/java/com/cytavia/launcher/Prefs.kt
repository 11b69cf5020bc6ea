/*
 * Keeps the launcher's settings in one private SharedPreferences file, reached through a
 * process-wide instance returned by get. Each public property reads through small typed helpers
 * that fall back to a default when the key is absent, and writes through helpers that apply each
 * change on its own. Some properties clamp or normalize values on read, on write or both, so
 * out-of-range or older stored values still give usable results. List settings are stored as
 * newline-joined strings and split back into lists on read. The companion holds the key names,
 * broadcast action names and allowed option values.
 */
package com.cytavia.launcher

import android.content.Context
import android.content.SharedPreferences

/**
 * User settings, persisted locally in SharedPreferences.
 */
class Prefs private constructor(context: Context) {

    /**
     * Uses the application context, so the shared instance keeps no reference to whatever Activity
     * or Service was passed to get.
     */
    private val sp = context.applicationContext
        .getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // ---- primitives ----
    private fun string(key: String, def: String): String =
        sp.getString(key, def) ?: def

    /**
     * Every write opens its own editor and calls apply, so setting several properties in a row
     * makes separate asynchronous commits; reads in this process see each new value at once.
     */
    private fun putString(key: String, value: String) {
        sp.edit().putString(key, value).apply()
    }

    /**
     * If the key holds a value of another type, SharedPreferences throws ClassCastException
     * instead of returning def.
     */
    private fun boolean(key: String, def: Boolean): Boolean =
        sp.getBoolean(key, def)

    private fun putBoolean(key: String, value: Boolean) {
        sp.edit().putBoolean(key, value).apply()
    }

    private fun int(key: String, def: Int): Int =
        sp.getInt(key, def)

    private fun putInt(key: String, value: Int) {
        sp.edit().putInt(key, value).apply()
    }

    /** True if a value is stored for the key; false if the lookup fails. */
    fun has(key: String): Boolean = runCatching { sp.contains(key) }.getOrDefault(false)

    // ============ Dock ============

    /** Dock style as stored, before normalization. */
    private val rawDockStyle: String
        get() = string(KEY_DOCK_STYLE, STYLE_FULL)

    /** Normalized internal presentation profile: full or frosted. */
    var dockStyle: String
        get() = if (rawDockStyle == STYLE_FULL) STYLE_FULL else STYLE_FROSTED
        set(v) = putString(KEY_DOCK_STYLE, if (v == STYLE_FULL) STYLE_FULL else STYLE_FROSTED)

    /**
     * Dock tone: white or black. A stored clear tone reads as white; without
     * a stored tone, the solid style maps to black and any other to white.
     */
    var dockTone: String
        get() = when (string(KEY_DOCK_TONE, "")) {
            // A stored clear tone is read back as white, but the setter only ever writes white or
            // black. With no stored tone the empty default falls to else: a stored style of solid
            // gives black, and full, frosted or anything else gives white.
            TONE_WHITE, TONE_CLEAR -> TONE_WHITE
            TONE_BLACK -> TONE_BLACK
            else -> if (rawDockStyle == STYLE_SOLID) TONE_BLACK else TONE_WHITE
        }
        set(v) = putString(KEY_DOCK_TONE, if (v == TONE_BLACK) TONE_BLACK else TONE_WHITE)

    /**
     * Stored as given, with no check against the SIDE_ constants.
     */
    var dockSide: String
        get() = string(KEY_DOCK_SIDE, SIDE_LEFT)
        set(v) = putString(KEY_DOCK_SIDE, v)

    /**
     * Clamped both on read and on write, so a stored 150 reads back as 100 and writing -5 stores
     * 0.
     */
    var dockBlur: Int
        get() = int(KEY_DOCK_BLUR, 55).coerceIn(0, 100)
        set(v) = putInt(KEY_DOCK_BLUR, v.coerceIn(0, 100))

    /**
     * Neither clamped nor checked, so any Int is stored and returned unchanged.
     */
    var dockAlpha: Int
        get() = int(KEY_DOCK_ALPHA, 46)
        set(v) = putInt(KEY_DOCK_ALPHA, v)

    var dockCornerDp: Int
        get() = int(KEY_DOCK_CORNER, 28)
        set(v) = putInt(KEY_DOCK_CORNER, v)

    var dockShowName: Boolean
        get() = boolean(KEY_DOCK_SHOW_NAME, false)
        set(v) = putBoolean(KEY_DOCK_SHOW_NAME, v)

    /**
     * Separate key from appIconSizeDp and not clamped.
     */
    var iconSizeDp: Int
        get() = int(KEY_ICON_SIZE, 52)
        set(v) = putInt(KEY_ICON_SIZE, v)

    /** Dock width in dp, clamped to 0..220. */
    var dockWidthDp: Int
        get() = int(KEY_DOCK_WIDTH, 0).coerceIn(0, 220)
        set(v) = putInt(KEY_DOCK_WIDTH, v.coerceIn(0, 220))

    /** Gap between Dock icons, in dp. */
    var dockGapDp: Int
        get() = int(KEY_DOCK_GAP, 13).coerceIn(0, 48)
        set(v) = putInt(KEY_DOCK_GAP, v.coerceIn(0, 48))

    /**
     * Writing 40 stores 30; a stored 4 reads as 8.
     */
    var dockNameSizeSp: Int
        get() = int(KEY_DOCK_NAME_SIZE, 12).coerceIn(8, 30)
        set(v) = putInt(KEY_DOCK_NAME_SIZE, v.coerceIn(8, 30))

    /**
     * Writing this key also flips the default of appIconAuto to false, because that default
     * depends on whether KEY_APP_ICON_SIZE exists.
     */
    var appIconSizeDp: Int
        get() = int(KEY_APP_ICON_SIZE, 56).coerceIn(36, 96)
        set(v) = putInt(KEY_APP_ICON_SIZE, v.coerceIn(36, 96))

    /** Defaults to automatic unless an explicit app icon size was stored. */
    var appIconAuto: Boolean
        get() = boolean(KEY_APP_ICON_AUTO, !has(KEY_APP_ICON_SIZE))
        set(v) = putBoolean(KEY_APP_ICON_AUTO, v)

    var appNameSizeSp: Int
        get() = int(KEY_APP_NAME_SIZE, 16).coerceIn(8, 30)
        set(v) = putInt(KEY_APP_NAME_SIZE, v.coerceIn(8, 30))

    /** Dock item keys joined with newlines. */
    var dockItems: String
        get() = string(KEY_DOCK_ITEMS, "")
        set(v) = putString(KEY_DOCK_ITEMS, v)

    /**
     * Splits on newline, trims each entry and drops blanks, so "a\n\n b " gives [a, b]; order and
     * duplicates are kept, and an empty string gives an empty list.
     */
    val dockItemList: List<String>
        get() = dockItems.split("\n").map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * A key that itself contains a newline is split into several entries on the next read of
     * dockItemList.
     */
    fun saveDockItems(keys: List<String>) {
        dockItems = keys.joinToString("\n")
    }

    var hiddenApps: String
        get() = string(KEY_HIDDEN_APPS, "")
        set(v) = putString(KEY_HIDDEN_APPS, v)

    /**
     * Parsed like dockItemList, then collected into a set, which drops duplicates.
     */
    val hiddenAppKeys: Set<String>
        get() = hiddenApps.split("\n").map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    /**
     * Reads the current set, adds the key (no change if it is already there) and writes the whole
     * set back as one string.
     */
    fun hideApp(key: String) {
        saveHiddenApps(hiddenAppKeys + key)
    }

    /**
     * Entries are joined in the collection's iteration order.
     */
    fun saveHiddenApps(keys: Collection<String>) {
        hiddenApps = keys.joinToString("\n")
    }

    /** True once the dock items were initialized. */
    var dockInitialized: Boolean
        get() = boolean(KEY_DOCK_INIT, false)
        set(v) = putBoolean(KEY_DOCK_INIT, v)

    /** Stored preference schema version. */
    var prefVersion: Int
        get() = int(KEY_PREF_VERSION, 0)
        set(v) = putInt(KEY_PREF_VERSION, v)

    // ============ Wallpaper ============

    var wallpaper: String
        get() = string(KEY_WALLPAPER, "dusk")
        set(v) = putString(KEY_WALLPAPER, v)

    /**
     * Empty string when nothing is stored.
     */
    var wallpaperUri: String
        get() = string(KEY_WALLPAPER_URI, "")
        set(v) = putString(KEY_WALLPAPER_URI, v)

    /** Strength of the dark overlay over the wallpaper. */
    var wallpaperDim: Int
        get() = int(KEY_WALLPAPER_DIM, 18)
        set(v) = putInt(KEY_WALLPAPER_DIM, v)

    // ============ Clock ============

    var clockShow: Boolean
        get() = boolean(KEY_CLOCK_SHOW, true)
        set(v) = putBoolean(KEY_CLOCK_SHOW, v)

    var clock24h: Boolean
        get() = boolean(KEY_CLOCK_24H, true)
        set(v) = putBoolean(KEY_CLOCK_24H, v)

    var clockDate: Boolean
        get() = boolean(KEY_CLOCK_DATE, true)
        set(v) = putBoolean(KEY_CLOCK_DATE, v)

    var clockPos: String
        get() = string(KEY_CLOCK_POS, "top_right")
        set(v) = putString(KEY_CLOCK_POS, v)

    /**
     * The setter clamps to 28..140, but the getter does not, so a value stored under this key by
     * other means reads back as is.
     */
    var clockSizeSp: Int
        get() = int(KEY_CLOCK_SIZE, 66)
        set(v) = putInt(KEY_CLOCK_SIZE, v.coerceIn(28, 140))

    /** Clock gap in dp, clamped to 0..24. */
    var clockGapDp: Int
        get() = int(KEY_CLOCK_GAP, 0).coerceIn(0, 24)
        set(v) = putInt(KEY_CLOCK_GAP, v.coerceIn(0, 24))

    // ============ Apps ============

    var appShowName: Boolean
        get() = boolean(KEY_APP_SHOW_NAME, false)
        set(v) = putBoolean(KEY_APP_SHOW_NAME, v)

    var keepAwake: Boolean
        get() = boolean(KEY_KEEP_AWAKE, false)
        set(v) = putBoolean(KEY_KEEP_AWAKE, v)

    // ============ Slideshow ============

    /** Newline-separated URIs of the slideshow images. */
    var slideshowUris: String
        get() = string(KEY_SLIDESHOW_URIS, "")
        set(v) = putString(KEY_SLIDESHOW_URIS, v)

    /**
     * Parsed like dockItemList: trimmed, blanks dropped, order kept.
     */
    val slideshowUriList: List<String>
        get() = slideshowUris.split("\n").map { it.trim() }.filter { it.isNotEmpty() }

    fun saveSlideshowUris(uris: List<String>) {
        slideshowUris = uris.joinToString("\n")
    }

    /**
     * Writing 5 stores 8 and writing 300 stores 120; the default is 20.
     */
    var slideshowInterval: Int            // 8..120
        get() = int(KEY_SLIDESHOW_INTERVAL, 20).coerceIn(8, 120)
        set(v) = putInt(KEY_SLIDESHOW_INTERVAL, v.coerceIn(8, 120))

    // ============ Video ============

    var videoUri: String
        get() = string(KEY_VIDEO_URI, "")
        set(v) = putString(KEY_VIDEO_URI, v)

    // ============ Apps grid ============

    /** Default on. */
    var swipePage: Boolean
        get() = boolean(KEY_SWIPE_PAGE, true)
        set(v) = putBoolean(KEY_SWIPE_PAGE, v)

    /** Grid size of the apps page: auto or a columns x rows preset. */
    var appGrid: String
        get() = string(KEY_APP_GRID, GRID_AUTO)
        set(v) = putString(KEY_APP_GRID, v)

    /** Unknown values, including auto, give 6 columns. */
    val appGridColumns: Int
        get() = when (appGrid) {
            // The column count is the first number of the preset, so 5x3 gives 5 columns.
            GRID_4X3, GRID_4X4 -> 4
            GRID_5X4, GRID_5X3 -> 5
            // Together with else, any value that is neither a 4- nor a 5-column preset, auto
            // included, gives 6 columns.
            GRID_6X3, GRID_6X4 -> 6
            else -> 6
        }

    /**
     * Only the three x3 presets give 3 rows; every other value, including auto and unknown
     * strings, gives GRID_ROWS, so auto reads as 6 columns by 4 rows.
     */
    val appGridRows: Int
        get() = when (appGrid) {
            GRID_4X3, GRID_5X3, GRID_6X3 -> 3
            else -> GRID_ROWS
        }

    // ============ Floating player ============

    var floatingPlayer: Boolean
        get() = boolean(KEY_FLOATING_PLAYER, false)
        set(v) = putBoolean(KEY_FLOATING_PLAYER, v)

    // ============ Floating button ============
    var floatingButton: Boolean
        get() = boolean(KEY_FLOATING_BUTTON, false)
        set(v) { putBoolean(KEY_FLOATING_BUTTON, v) }
    /**
     * Action names are stored as free strings with defaults back and home; nothing here checks
     * them.
     */
    var floatShortAction: String
        get() = string(KEY_FLOAT_SHORT, "back")
        set(v) { putString(KEY_FLOAT_SHORT, v) }
    var floatLongAction: String
        get() = string(KEY_FLOAT_LONG, "home")
        set(v) { putString(KEY_FLOAT_LONG, v) }
    /**
     * Clamped to 36..96 only on write; the stored value is returned as is.
     */
    var floatSizeDp: Int
        get() = int(KEY_FLOAT_SIZE, 58)
        set(v) = putInt(KEY_FLOAT_SIZE, v.coerceIn(36, 96))
    /**
     * Clamped to 10..100 only on write, so writing 0 stores 10.
     */
    var floatAlpha: Int
        get() = int(KEY_FLOAT_ALPHA, 100)
        set(v) = putInt(KEY_FLOAT_ALPHA, v.coerceIn(10, 100))
    /**
     * The default of -1 is returned when no position is stored; writes are not clamped, so
     * negative positions can be stored.
     */
    var floatX: Int
        get() = int(KEY_FLOAT_X, -1)
        set(v) = putInt(KEY_FLOAT_X, v)
    var floatY: Int
        get() = int(KEY_FLOAT_Y, -1)
        set(v) = putInt(KEY_FLOAT_Y, v)

    // ---- Floating player position/size ----
    var playerWidthDp: Int
        get() = int(KEY_PLAYER_W, 380)
        set(v) = putInt(KEY_PLAYER_W, v.coerceAtLeast(160))
    /**
     * Only a lower bound of 40 is applied, and only on write; the width above has a lower bound of
     * 160 in the same way.
     */
    var playerHeightDp: Int
        get() = int(KEY_PLAYER_H, 56)
        set(v) = putInt(KEY_PLAYER_H, v.coerceAtLeast(40))
    var playerAlpha: Int
        get() = int(KEY_PLAYER_ALPHA, 100)
        set(v) = putInt(KEY_PLAYER_ALPHA, v.coerceIn(10, 100))
    /** -1 = not yet positioned. */
    var playerX: Int
        get() = int(KEY_PLAYER_X, -1)
        set(v) = putInt(KEY_PLAYER_X, v)
    var playerY: Int
        get() = int(KEY_PLAYER_Y, -1)
        set(v) = putInt(KEY_PLAYER_Y, v)

    // ============ Donation ============

    var donateNever: Boolean
        get() = boolean(KEY_DONATE_NEVER, false)
        set(v) = putBoolean(KEY_DONATE_NEVER, v)

    /** Whether the donation prompt was already shown. */
    var donateShown: Boolean
        get() = boolean(KEY_DONATE_SHOWN, false)
        set(v) = putBoolean(KEY_DONATE_SHOWN, v)

    /**
     * Defaults to false until something sets it.
     */
    var onboardingDone: Boolean
        get() = boolean(KEY_ONBOARD_DONE, false)
        set(v) = putBoolean(KEY_ONBOARD_DONE, v)

    /**
     * Holds the preference keys, action and extra names, allowed option values and the shared
     * instance.
     */
    companion object {
        const val KEY_DOCK_STYLE = "dock_style"
        const val KEY_DOCK_TONE = "dock_tone"
        const val KEY_DOCK_SIDE = "dock_side"
        const val KEY_DOCK_BLUR = "dock_blur"
        const val KEY_DOCK_ALPHA = "dock_alpha"
        const val KEY_DOCK_CORNER = "dock_corner"
        const val KEY_DOCK_SHOW_NAME = "dock_show_name"
        const val KEY_ICON_SIZE = "icon_size"
        const val KEY_DOCK_WIDTH = "dock_width"
        const val KEY_DOCK_GAP = "dock_gap"
        const val KEY_DOCK_NAME_SIZE = "dock_name_size"
        const val KEY_APP_ICON_SIZE = "app_icon_size"
        const val KEY_APP_ICON_AUTO = "app_icon_auto"
        const val KEY_APP_NAME_SIZE = "app_name_size"
        const val KEY_DOCK_ITEMS = "dock_items"
        const val KEY_HIDDEN_APPS = "hidden_apps"
        const val KEY_DOCK_INIT = "dock_initialized"
        const val KEY_PREF_VERSION = "pref_version"
        const val KEY_WALLPAPER = "wallpaper"
        const val KEY_WALLPAPER_URI = "wallpaper_uri"
        const val KEY_WALLPAPER_DIM = "wallpaper_dim"
        const val KEY_CLOCK_SHOW = "clock_show"
        const val KEY_CLOCK_24H = "clock_24h"
        const val KEY_CLOCK_DATE = "clock_date"
        const val KEY_CLOCK_POS = "clock_pos"
        const val KEY_CLOCK_SIZE = "clock_size"
        const val KEY_CLOCK_GAP = "clock_gap"
        const val KEY_APP_SHOW_NAME = "app_show_name"
        const val KEY_KEEP_AWAKE = "keep_awake"
        const val KEY_SLIDESHOW_URIS = "slideshow_uris"
        const val KEY_SLIDESHOW_INTERVAL = "slideshow_interval"
        const val KEY_VIDEO_URI = "video_uri"
        const val KEY_APP_GRID = "app_grid"
        const val KEY_SWIPE_PAGE = "swipe_page"
        const val KEY_FLOATING_PLAYER = "floating_player"
        const val KEY_DONATE_NEVER = "donate_never"
        const val KEY_DONATE_SHOWN = "donate_shown"
        const val KEY_ONBOARD_DONE = "onboard_done"
        const val KEY_FLOATING_BUTTON = "floating_button"
        const val KEY_FLOAT_SHORT = "float_short"
        const val KEY_FLOAT_LONG = "float_long"
        const val KEY_FLOAT_SIZE = "float_size"
        const val KEY_FLOAT_ALPHA = "float_alpha"
        const val KEY_FLOAT_X = "float_x"
        const val KEY_FLOAT_Y = "float_y"
        const val KEY_PLAYER_W = "player_w"
        const val KEY_PLAYER_H = "player_h"
        const val KEY_PLAYER_ALPHA = "player_alpha"
        const val KEY_PLAYER_X = "player_x"
        const val KEY_PLAYER_Y = "player_y"

        // Intent action names, each prefixed with the package name.
        const val ACTION_REFRESH = "com.cytavia.launcher.ACTION_REFRESH"
        const val ACTION_MEDIA_REFRESH = "com.cytavia.launcher.ACTION_MEDIA_REFRESH"
        const val ACTION_DOCK_REFRESH = "com.cytavia.launcher.ACTION_DOCK_REFRESH"
        const val ACTION_OVERLAY_REFRESH =
            "com.cytavia.launcher.ACTION_OVERLAY_REFRESH"
        const val ACTION_WINDOW_FLAGS =
            "com.cytavia.launcher.ACTION_WINDOW_FLAGS"
        // Optional extra: the page to open.
        const val EXTRA_PAGE = "extra_page"
        // Value meant for EXTRA_PAGE.
        const val PAGE_APPS = "apps"
        const val TONE_WHITE = "white"
        const val TONE_BLACK = "black"
        // Stored styles are normalized to full or frosted.
        const val STYLE_FULL = "full"
        const val STYLE_FROSTED = "frosted"
        // Neither transparent nor solid survives the dockStyle getter, which turns every value
        // other than full into frosted; solid is still consulted by the dockTone fallback.
        const val STYLE_TRANSPARENT = "transparent"
        const val STYLE_SOLID = "solid"
        const val TONE_CLEAR = "clear"
        // Allowed values for dockSide; the setter does not enforce them.
        const val SIDE_LEFT = "left"
        const val SIDE_BOTTOM = "bottom"
        const val SIDE_RIGHT = "right"
        // Names for wallpaper modes; the wallpaper property stores any string and defaults to
        // dusk.
        const val WP_SINGLE = "single"
        const val WP_SLIDESHOW = "slideshow"
        const val WP_VIDEO = "video"
        const val WP_CUSTOM = "custom"
        const val GRID_AUTO = "auto"
        const val GRID_5X3 = "5x3"
        const val GRID_5X4 = "5x4"
        const val GRID_6X3 = "6x3"
        const val GRID_4X3 = "4x3"
        const val GRID_4X4 = "4x4"
        const val GRID_6X4 = "6x4"
        // Row count used by appGridRows for every value that is not a 3-row preset.
        const val GRID_ROWS = 4
        // Current preference schema version.
        const val PREF_VERSION = 6

        // Every property reads and writes this one file; if the name changes, settings saved under
        // the old name are no longer read.
        const val FILE = "cytavia_prefs"

        // Volatile makes a newly created instance visible to threads that read it outside the
        // lock.
        @Volatile private var instance: Prefs? = null

        // Checks once without locking and again inside the lock, so concurrent first calls create
        // only one Prefs. Only the first context passed in is used; later calls return the same
        // instance whatever context they pass.
        fun get(context: Context): Prefs {
            return instance ?: synchronized(this) {
                instance ?: Prefs(context).also { instance = it }
            }
        }
    }
}
