/*
 * Opens SettingsActivity the way a user does, from the home screen's long-press menu, and checks
 * that its rows write Prefs and that the home screen, the wallpaper and the floating overlay
 * follow. Rows are found by a tag equal to their label string. Choice rows are driven by clicking
 * the tagged button and tapping an entry of the list dialog it opens. Picker results are fed back
 * with receiveResult under request codes 2102 and 2104. Native graphics mode lets the tests read
 * drawn bitmaps back as pixel colours.
 */
package com.cytavia.launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {

    /** Settings as the user opens it: the home screen's desktop menu, first entry. */
    private fun openSettings(main: MainActivity): SettingsActivity {
        main.view<View>(R.id.home_page).performLongClick()
        pick(0)
        return started(main, SettingsActivity::class.java)
    }

    /**
     * A missing view, or one of another type, fails with the row's label in the message instead of
     * a cast error.
     */
    private inline fun <reified T : View> SettingsActivity.row(label: Int): T =
        window.decorView.findViewWithTag<View>(getString(label)).let { if (it is T) it else error("no ${T::class.simpleName} for ${getString(label)}") }

    private fun SettingsActivity.choose(label: Int, which: Int) {
        window.decorView.findViewWithTag<Button>(getString(label)).performClick()
        pick(which)
    }

    /**
     * Takes the first SeekBar, among all views under the decor, whose tag equals the label string.
     */
    private fun SettingsActivity.seek(label: Int): SeekBar =
        views(window.decorView).filterIsInstance<SeekBar>().first { it.tag == getString(label) }

    /**
     * Returns every view showing that text, in the order findViewsWithText finds them, so an index
     * picks among repeated labels such as Choose.
     */
    private fun SettingsActivity.buttons(text: Int): List<View> =
        ArrayList<View>().also { window.decorView.findViewsWithText(it, getString(text), View.FIND_VIEWS_WITH_TEXT) }

    @Test
    fun changedRowsReachPrefsAndTheHomeScreen() {
        val main = launchHome()
        val settings = openSettings(main)
        // As the assertion below shows, entry 1 of the dock-side list is right and entry 1 of the
        // wallpaper list is ocean.
        settings.choose(R.string.setting_dock_side, 1)
        settings.row<Switch>(R.string.setting_clock_show).isChecked = false
        settings.choose(R.string.setting_wallpaper, 1)
        idle()
        val prefs = Prefs.get(app)
        assertEquals(listOf("right", false, "ocean"), listOf(prefs.dockSide, prefs.clockShow, prefs.wallpaper))
        assertEquals(View.GONE, main.view<View>(R.id.clock).visibility)
        // Masking with Gravity.END tests only the horizontal end bit and ignores any vertical
        // gravity.
        assertEquals(Gravity.END, (main.view<View>(R.id.dock_container).layoutParams as FrameLayout.LayoutParams).gravity and Gravity.END)
    }

    @Test
    fun pickedImagesBecomeTheSlideshow() {
        val settings = openSettings(launchHome())
        // The second "Choose" is the slideshow's.
        settings.buttons(R.string.settings_choose)[1].performClick()
        // Entry 0 starts the file browser for result code 2102 with EXTRA_MULTIPLE set.
        pick(0)
        val request = shadowOf(settings).nextStartedActivityForResult
        assertEquals(2102, request.requestCode)
        assertTrue(request.intent.getBooleanExtra(FileBrowserActivity.EXTRA_MULTIPLE, false))
        val uris = listOf(Uri.parse("file:///sdcard/a.png"), Uri.parse("file:///sdcard/b.png"))
        // Both URIs become slideshowUriList in the order given, and the wallpaper switches to
        // slideshow.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra(FileBrowserActivity.EXTRA_RESULT_URIS, ArrayList(uris)))
        val prefs = Prefs.get(app)
        assertEquals(listOf("slideshow", uris.map(Uri::toString)), listOf(prefs.wallpaper, prefs.slideshowUriList))
        assertEquals(app.getString(R.string.wallpaper_saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unreadableSystemWallpaperFallsBackToDusk() {
        val main = launchHome()
        val dusk = main.wallpaperPixel()
        // Entry 5 picks the system wallpaper. Nothing readable comes back here, so the pixel stays
        // the dusk colour from launch, and a restart keeps it.
        openSettings(main).choose(R.string.setting_wallpaper, 5)
        idle()
        assertEquals("system", Prefs.get(app).wallpaper)
        assertEquals(dusk, main.wallpaperPixel())
        assertEquals(dusk, restartHome().wallpaperPixel())
    }

    @Test
    fun floatingButtonIconIsSavedShownAndReset() {
        ShadowSettings.setCanDrawOverlays(true)
        val settings = openSettings(launchHome { floatingButton = true })
        // A solid red 40 × 30 PNG in the app's files directory.
        val png = File(app.filesDir, "icon.png").png(Color.RED)
        settings.buttons(R.string.setting_float_icon)[0].performClick()
        // Entry 1 opens the document picker with ACTION_OPEN_DOCUMENT under code 2104.
        pick(1)
        val request = shadowOf(settings).nextStartedActivityForResult
        assertEquals(listOf(2104, Intent.ACTION_OPEN_DOCUMENT), listOf(request.requestCode, request.intent.action))
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // Started after the icon is saved, so the button it shows reads red at its centre.
        Robolectric.buildService(FloatingOverlayService::class.java).create().startCommand(0, 1)
        assertEquals(Color.RED, windows().filterIsInstance<ImageView>().single().shownColor())
        settings.buttons(R.string.setting_float_reset_icon)[0].performClick()
        // Resetting removes the stored icon for the floating button.
        assertFalse(IconStore.has(app, IconStore.FLOATING_BUTTON_KEY))
    }

    @Test
    fun resetAllBringsBackTheDefaults() {
        val settings = openSettings(launchHome { clockShow = false; dockSide = "right"; floatingButton = true })
        settings.buttons(R.string.setting_reset_all)[0].performClick()
        val prefs = Prefs.get(app)
        assertEquals(listOf(true, "left", false), listOf(prefs.clockShow, prefs.dockSide, prefs.floatingButton))
        // Reset-all closes settings once the defaults are written.
        assertTrue(settings.isFinishing)
    }

    @Test
    fun slidersShowAndStoreAsTheRowsRule() {
        val settings = openSettings(launchHome { dockAlpha = 46 })
        val alpha = settings.seek(R.string.setting_alpha)
        // The bar shows 100 minus the stored alpha, so 46 shows as 54 and progress 30 stores 70.
        assertEquals(54, alpha.progress)
        alpha.progress = 30
        assertEquals(70, Prefs.get(app).dockAlpha)
        assertEquals(160, settings.seek(R.string.setting_player_width).min)
        // The listeners clamp whatever reaches them.
        FloatSizeListener(settings)(20)
        PlayerWidthListener(settings)(100)
        FloatAlphaListener(settings)(150)
        ClockSizeListener(settings)(500)
        val prefs = Prefs.get(app)
        // Size 20 is raised to 36, width 100 to 160, alpha 150 lowered to 100, and clock size 500
        // lowered to 140.
        assertEquals(listOf(36, 160, 100, 140), listOf(prefs.floatSizeDp, prefs.playerWidthDp, prefs.floatAlpha, prefs.clockSizeSp))
    }

    @Test
    fun floatingToggleRunsTheOverlayOnlyWhenAllowed() {
        val settings = openSettings(launchHome())
        settings.row<Switch>(R.string.setting_floating_button).isChecked = true
        // Without the overlay permission, switching the button on starts no service.
        assertEquals(null, shadowOf(app).nextStartedService)
        ShadowSettings.setCanDrawOverlays(true)
        settings.row<Switch>(R.string.setting_floating_player).isChecked = true
        // Once the permission is granted, switching the player on starts FloatingOverlayService.
        assertEquals(FloatingOverlayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
