/*
 * Checks the rules Prefs and AppRepository apply to stored settings. These are the migration that
 * runs when MainActivity starts over prefs with an older prefVersion, a dock that stays empty once
 * initialized, a default dock picked from installed apps by category, and the mapping from appGrid
 * values to columns and rows. Each migration case goes through launchHome, which resets Prefs,
 * applies the given values and starts the home activity.
 */
package com.cytavia.launcher

import android.graphics.drawable.ColorDrawable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    private val maps = "app:com.example.maps/com.example.maps.MainActivity"

    @Test
    fun migrationRescalesBlurBeforeVersion4AndCleansTheDock() {
        // At version 3, blur 30 becomes 75 and the 5x3 grid becomes auto. The dock drops
        // action:settings and action:nav but keeps the app and media_next, the dock is marked
        // initialized, and prefVersion ends at 6.
        launchHome { prefVersion = 3; dockBlur = 30; appGrid = Prefs.GRID_5X3; dockItems = "action:settings\n$maps\naction:media_next\naction:nav" }
        val p = Prefs.get(app)
        assertEquals(listOf(75, "auto", listOf(maps, "action:media_next"), true, 6), listOf(p.dockBlur, p.appGrid, p.dockItemList, p.dockInitialized, p.prefVersion))

        launchHome { prefVersion = 3 }
        assertEquals("no stored blur is left at its default", 55, Prefs.get(app).dockBlur)

        // At version 5, blur is no longer rescaled but the grid is still reset to auto.
        launchHome { prefVersion = 5; dockBlur = 30; appGrid = Prefs.GRID_5X3 }
        assertEquals(listOf(30, "auto"), Prefs.get(app).let { listOf(it.dockBlur, it.appGrid) })

        // At version 6 nothing is rewritten, and even action:nav stays in the dock.
        launchHome { prefVersion = 6; dockBlur = 30; appGrid = Prefs.GRID_5X3; dockItems = "action:nav"; dockInitialized = true }
        assertEquals(listOf(30, "5x3", listOf("action:nav")), Prefs.get(app).let { listOf(it.dockBlur, it.appGrid, it.dockItemList) })
    }

    @Test
    fun emptiedDockStaysEmptyOnceInitialized() {
        launchHome { prefVersion = 6; dockInitialized = true }
        assertEquals(emptyList<String>(), Prefs.get(app).dockItemList)
    }

    @Test
    fun defaultDockTakesOneAppPerCategoryInCategoryOrder() {
        fun app(label: String, pkg: String) = AppInfo(label, pkg, "$pkg.Main", ColorDrawable())
        val apps = listOf(
            app("Player", "com.vendor.musicplayer"),
            app("Movies", "com.vendor.videoplayer"),
            app("高德地图", "com.vendor.nav1"),
            app("Notes", "com.vendor.notes"),
        )
        // Maps come first though listed later; the music player also matches "player", but once
        // picked for music it leaves the video slot to the next match; no phone app, no fourth pick.
        assertEquals(
            listOf("com.vendor.nav1", "com.vendor.musicplayer", "com.vendor.videoplayer"),
            AppRepository.defaultDockKeys(apps).map { it.removePrefix("app:").substringBefore('/') },
        )
        // When no app matches a category, the result is an empty list.
        assertEquals(emptyList<String>(), AppRepository.defaultDockKeys(listOf(app("Notes", "com.vendor.notes"))))
    }

    @Test
    fun gridPresetsAndUnknownValues() {
        val p = freshPrefs()
        fun grid(value: String) = p.apply { appGrid = value }.let { listOf(it.appGridColumns, it.appGridRows) }
        assertEquals(listOf(5, 3), grid(Prefs.GRID_5X3))
        assertEquals(listOf(4, 4), grid(Prefs.GRID_4X4))
        // An unknown value such as 9x9 gives 6 columns and 4 rows.
        assertEquals(listOf(6, 4), grid("9x9"))
    }
}
