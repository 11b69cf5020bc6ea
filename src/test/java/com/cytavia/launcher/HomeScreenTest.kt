/*
 * Tests MainActivity as the home screen: wallpaper modes, clock, dock and its menus, apps page,
 * drawer search, onboarding and broadcasts. Each test starts from launchHome with the preference
 * values for its case. It then acts through clicks, long-presses followed by pick() on the menu
 * that opens, touch streams from swipe(), and broadcasts. Checks read view state, Prefs,
 * Robolectric's record of started activities, and toasts. restartHome() is used to show that a
 * change was saved and not just drawn.
 */
package com.cytavia.launcher

import android.app.Activity
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeScreenTest {

    private fun MainActivity.dock(): RecyclerView = view(R.id.dock_recycler)
    /**
     * Labels come from the adapter's snapshot rather than from views, so items the RecyclerView
     * has not laid out still count.
     */
    private fun MainActivity.dockLabels() = dockAdapter!!.snapshot().map { it.label }

    /** A finger from [fromX] to [toX] along [y], passing [steps] points on the way. */
    private fun swipe(host: View, fromX: Float, toX: Float, y: Float = 200f, steps: Int = 1) {
        // Every event uses the same down time and event time; only the positions change.
        val t = SystemClock.uptimeMillis()
        host.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0))
        for (i in 1..steps) {
            // Moves are spaced evenly and never fall on fromX or toX. From 300 to 20 with one
            // step, the only move is at 300 + (20 − 300) · 1/2 = 160.
            host.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / (steps + 1), y, 0))
            // Idling after each move lets handlers posted during the gesture run before the next
            // point arrives.
            idle()
        }
        host.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, y, 0))
        idle()
    }

    /** The cells of the apps page's first page, row by row; the page opens from the desktop menu. */
    private fun MainActivity.firstPage(): List<List<View>> {
        // Opening the page only when it is hidden lets tests call this again while the page is
        // already shown.
        if (view<View>(R.id.apps_page).visibility != View.VISIBLE) {
            view<View>(R.id.home_page).performLongClick()
            pick(2)
        }
        // Child 0 of the recycler is the first page, a LinearLayout whose children are the rows of
        // cells.
        val page = view<RecyclerView>(R.id.apps_recycler).getChildAt(0) as LinearLayout
        return (0 until page.childCount).map { r -> (page.getChildAt(r) as ViewGroup).let { row -> (0 until row.childCount).map(row::getChildAt) } }
    }

    @Test
    fun startShowsWallpaperClockAndTheDefaultDock() {
        // keepAwake should add FLAG_KEEP_SCREEN_ON to the window, which is checked at the end.
        val main = launchHome { keepAwake = true }
        assertNotNull(main.view<WallpaperView>(R.id.wallpaper).drawable)
        val clock = main.view<ClockDateView>(R.id.clock)
        assertEquals(View.VISIBLE, clock.visibility)
        assertTrue(((clock.getChildAt(0) as TextView).text).matches(Regex("\\d{2}:\\d{2}")))
        // The default dock holds the four installed apps in Phone.APPS order.
        assertEquals(listOf("Maps", "Music", "Phone", "Video"), main.dockLabels())
        // Launching leaves the stored version at the current PREF_VERSION.
        assertEquals(Prefs.PREF_VERSION, Prefs.get(app).prefVersion)
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun dockTapsLaunchAppsAndRunActions() {
        val main = launchHome {
            // Version 6 matters here: the grid test below shows that a stored preset from before
            // version 6 is reset.
            prefVersion = 6; dockInitialized = true
            // One entry per line: an app given as package/class, or a named action.
            dockItems = "app:com.example.maps/com.example.maps.MainActivity\naction:media_next\naction:wifi\naction:settings"
        }
        main.dock().getChildAt(0).performClick()
        assertEquals(ComponentName("com.example.maps", "com.example.maps.MainActivity"), shadowOf(main).nextStartedActivity.component)
        main.dock().getChildAt(1).performClick()
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_NEXT), mediaKeys())
        main.dock().getChildAt(2).performClick()
        // The wifi action is expected to end in the no_app_for_action toast.
        assertEquals(app.getString(R.string.no_app_for_action), ShadowToast.getTextOfLatestToast())
        main.dock().getChildAt(3).performClick()
        started(main, SettingsActivity::class.java)
    }

    @Test
    fun dockMenuRemovesForGoodAndDragReorders() {
        val main = launchHome { dockSide = "bottom" }
        main.dock().getChildAt(0).performLongClick()
        // Entry 1 of a dock item's menu removes the item; restartHome then shows the removal was
        // saved.
        pick(1)
        assertEquals(listOf("Music", "Phone", "Video"), main.dockLabels())
        val home = restartHome()
        assertEquals(listOf("Music", "Phone", "Video"), home.dockLabels())

        // A leftward drag after the menu's "drag" moves the item instead of opening the apps page.
        home.dragDockItem(2, -1.4f, steps = 4)
        // The four moves sit at −0.28, −0.56, −0.84 and −1.12 item widths before the release at
        // −1.4, carrying Video in front of Phone without turning the page.
        assertEquals(View.GONE, home.view<View>(R.id.apps_page).visibility)
        assertEquals(listOf("Music", "Video", "Phone"), restartHome().dockLabels())
        // Once the item is dropped, the page swipe is back.
        swipe(home.view(R.id.swipe_host), 300f, 20f)
        assertEquals(View.VISIBLE, home.view<View>(R.id.apps_page).visibility)

        // A fast drag jumps over an icon in one step: the order shown is the order saved.
        val fast = launchHome { dockSide = "bottom" }
        // With one step the only move lands halfway, at 2.2 widths, so Maps crosses Music and
        // Phone in a single event and ends at index 2. The release at 4.4 widths is expected to
        // move it no further.
        fast.dragDockItem(0, 4.4f, steps = 1)
        val shown = (0 until 4).map { fast.dock().getChildAt(it).findViewById<TextView>(R.id.dock_label).text.toString() }
        assertEquals(listOf("Music", "Phone", "Maps", "Video"), shown)
        assertEquals(shown, restartHome().dockLabels())
    }

    /** Picks "drag" in the menu of dock item [index], then a finger moves it by [widths] item widths. */
    private fun MainActivity.dragDockItem(index: Int, widths: Float, steps: Int) {
        val item = dock().getChildAt(index)
        item.performLongClick()
        pick(6)
        // The start point is the item's centre in window coordinates, because the events go to the
        // decor view.
        val at = IntArray(2).also(item::getLocationInWindow)
        val fromX = at[0] + item.width / 2f
        swipe(window.decorView, fromX, fromX + item.width * widths, at[1] + item.height / 2f, steps)
    }

    @Test
    fun pickedIconsShowOnTheDockTheAppTilesAndTheSettingsTile() {
        val main = launchHome()
        // A one-colour image in the app's files, returned as a file URI to each icon picker below.
        val red = android.net.Uri.fromFile(File(app.filesDir, "red.png").png(Color.RED))
        fun chooseRed(menuEntry: Int, cell: () -> View) {
            cell().performLongClick()
            // Entry [menuEntry] of the cell's menu and then entry 1 of the next menu lead to a
            // request for a result; the red URI is returned to it as an OK result.
            pick(menuEntry)
            pick(1)
            val request = shadowOf(main).nextStartedActivityForResult
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(red))
            idle()
        }
        // Music in the dock goes through entry 2, the Maps tile at row 0, cell 2 through entry 1,
        // and the Settings tile at row 0, cell 0 through entry 0.
        chooseRed(2) { main.dock().getChildAt(1) }
        chooseRed(1) { main.firstPage()[0][2] }
        chooseRed(0) { main.firstPage()[0][0] }
        assertEquals(Color.RED, main.dock().getChildAt(1).findViewById<ImageView>(R.id.dock_icon).shownColor())
        val cells = main.firstPage().flatten()
        // Both the Settings tile and the Maps app tile show the picked icon.
        assertEquals(listOf(Color.RED, Color.RED), listOf(cells[0], cells[2]).map { it.findViewById<ImageView>(R.id.app_icon).shownColor() })
    }

    @Test
    fun dockMenuReplacesAndAddsThroughTheDrawer() {
        val main = launchHome()
        main.dock().getChildAt(0).performLongClick()
        // Entry 0 replaces the item through the drawer. Searching "vid" puts Video first, so Maps
        // in slot 0 becomes Video, and a second Video is allowed.
        pick(0)
        val drawer = main.view<RecyclerView>(R.id.drawer_recycler)
        main.view<EditText>(R.id.drawer_search).setText("vid")
        idle()
        drawer.getChildAt(0).performClick()
        assertEquals(listOf("Video", "Music", "Phone", "Video"), main.dockLabels())
        main.dock().getChildAt(0).performLongClick()
        // Entry 4 opens the drawer to add, as its hint shows, and the chosen app is appended at
        // the end.
        pick(4)
        assertEquals(app.getString(R.string.drawer_hint_add), main.view<TextView>(R.id.drawer_hint).text)
        main.view<EditText>(R.id.drawer_search).setText("maps")
        idle()
        drawer.getChildAt(0).performClick()
        // restartHome confirms that all five entries were saved.
        assertEquals(listOf("Video", "Music", "Phone", "Video", "Maps"), restartHome().dockLabels())
    }

    @Test
    fun dockFollowsItsLookSettings() {
        val main = launchHome {
            // Right side and frosted style, with the tone, blur, alpha and corner values the dock
            // background should carry.
            dockSide = Prefs.SIDE_RIGHT; dockStyle = Prefs.STYLE_FROSTED; dockTone = Prefs.TONE_BLACK
            dockBlur = 80; dockAlpha = 70; dockCornerDp = 10; dockShowName = true; prefVersion = 6
        }
        val lp = main.view<View>(R.id.dock_container).layoutParams as FrameLayout.LayoutParams
        assertEquals(Gravity.CENTER_VERTICAL or Gravity.END, lp.gravity)
        val bg = main.view<FrostedDockView>(R.id.dock_bg)
        assertEquals(listOf("black", 80, 70, 10), listOf(bg.tone, bg.blurRadius, bg.overlayAlpha, bg.cornerRadiusDp))
        assertEquals(View.VISIBLE, main.dock().getChildAt(0).findViewById<View>(R.id.dock_label).visibility)

        // Changing Prefs alone is not expected to move the dock; the package-bound ACTION_REFRESH
        // broadcast makes the activity apply the bottom side.
        Prefs.get(app).dockSide = Prefs.SIDE_BOTTOM
        app.sendBroadcast(Intent(Prefs.ACTION_REFRESH).setPackage(app.packageName))
        idle()
        // At the bottom the inner row turns horizontal, and the container is centred along the
        // bottom edge.
        assertEquals(LinearLayout.HORIZONTAL, main.view<LinearLayout>(R.id.dock_inner).orientation)
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (main.view<View>(R.id.dock_container).layoutParams as FrameLayout.LayoutParams).gravity)
    }

    @Test
    fun swipeLeftOpensTheAppsPageWithItsTilesFirst() {
        val main = launchHome()
        // From 300 to 20 is a leftward move of 280 pixels on the swipe host.
        swipe(main.view(R.id.swipe_host), 300f, 20f)
        assertEquals(View.VISIBLE, main.view<View>(R.id.apps_page).visibility)
        // A swipe that starts where no child takes the touch turns the page too.
        var turned = false
        // This layout is new, has no children and is not attached to a window; only its
        // onSwipeLeft callback is checked.
        swipe(SwipeHostLayout(main).apply { onSwipeLeft = { turned = true } }, 300f, 20f)
        assertTrue(turned)
        val cells = main.firstPage().flatten()
        val labels = cells.take(3).map { it.findViewById<TextView>(R.id.app_label).text.toString() }
        // The first two tiles belong to the launcher itself and come before the installed apps.
        assertEquals(listOf("Settings", "Restore desktop", "Maps"), labels)
        cells[2].performClick()
        assertEquals("com.example.maps", shadowOf(main).nextStartedActivity.component?.packageName)
        cells[0].performClick()
        started(main, SettingsActivity::class.java)
        // Back from the apps page returns to home rather than leaving the activity.
        main.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(View.GONE, main.view<View>(R.id.apps_page).visibility)
        assertEquals(View.VISIBLE, main.view<View>(R.id.home_page).visibility)
    }

    @Test
    fun appGridFollowsPresetOrScreen() {
        // Each pair is rows, then columns: 4X3 gives 3 rows of 4 and 5X4 gives 4 rows of 5.
        assertEquals(listOf(3, 4), launchHome { appGrid = Prefs.GRID_4X3; prefVersion = 6 }.firstPage().let { listOf(it.size, it[0].size) })
        assertEquals(listOf(4, 5), launchHome { appGrid = Prefs.GRID_5X4; prefVersion = 6 }.firstPage().let { listOf(it.size, it[0].size) })
        // A stored preset from before version 6 is reset to auto by the migration. Auto on the
        // default 320x470 dp screen: (320 + 14) / 104 = 3 columns, (470 + 14) / 144 = 3 rows.
        assertEquals(listOf(3, 3), launchHome { appGrid = Prefs.GRID_6X4 }.firstPage().let { listOf(it.size, it[0].size) })
    }

    @Test
    fun drawerSearchNarrowsAndTheDrawerCloses() {
        val main = launchHome()
        val panel = main.view<View>(R.id.drawer_panel)
        val search = main.view<EditText>(R.id.drawer_search)
        // Counts adapter items, not attached rows, so the whole filtered list is measured.
        val shown = { main.view<RecyclerView>(R.id.drawer_recycler).adapter!!.itemCount }
        // The same open, search and close round runs once for each way of closing: the close
        // button, a tap on the panel itself, and back.
        for (close in listOf<() -> Unit>({ main.view<View>(R.id.drawer_close).performClick() }, { panel.performClick() }, { main.onBackPressedDispatcher.onBackPressed() })) {
            main.dock().getChildAt(0).performLongClick()
            pick(0)
            assertEquals(listOf(View.VISIBLE, 4), listOf(panel.visibility, shown()))
            // Ignoring case, only com.example.music contains this text and no label does, so the
            // search is expected to match package names regardless of case.
            search.setText("EXAMPLE.MU")
            assertEquals(1, shown())
            close()
            assertEquals(View.GONE, panel.visibility)
        }
    }

    @Test
    fun desktopMenuSetsABuiltInWallpaper() {
        val main = launchHome()
        main.view<View>(R.id.home_page).performLongClick()
        pick(1)
        // Entry 1 of the desktop menu, then entry 1 of the wallpaper list, stores the built-in
        // ocean wallpaper.
        pick(1)
        assertEquals("ocean", Prefs.get(app).wallpaper)
        assertEquals(Color.rgb(0x0E, 0x5A, 0x8A), main.wallpaperPixel())
    }

    @Test
    fun singleImageIsDecodedAndDownscaled() {
        val file = File(app.filesDir, "wide.png").png(Color.RED, 4000, 500)
        val main = launchHome { wallpaper = "single"; wallpaperUri = android.net.Uri.fromFile(file).toString() }
        // The bitmap is read straight from the drawable; scaling 4000 by 500 by 1280 / 4000 = 0.32
        // gives 160 rows.
        val bmp = (main.view<WallpaperView>(R.id.wallpaper).drawable as BitmapDrawable).bitmap
        // Twice the larger screen side (640, the floor) is the limit; the aspect ratio stays.
        assertEquals(listOf(1280, 160), listOf(bmp.width, bmp.height))
        assertEquals(Color.RED, bmp.getPixel(10, 10))
    }

    @Test
    fun slideshowAdvancesInOrderAndWraps() {
        val colors = listOf(Color.RED, Color.GREEN, Color.BLUE)
        val uris = colors.mapIndexed { i, c -> android.net.Uri.fromFile(File(app.filesDir, "s$i.png").png(c)).toString() }
        val main = launchHome { wallpaper = "slideshow"; saveSlideshowUris(uris); slideshowInterval = 8 }
        val seen = mutableListOf(main.wallpaperPixel())
        // Each round advances the looper with idle(8), then polls for up to five seconds of real
        // time, idling the main looper between sleeps, so a change that arrives after idle returns
        // is still caught.
        repeat(3) {
            val before = main.wallpaperPixel()
            idle(8)
            val until = System.nanoTime() + 5_000_000_000
            while (main.wallpaperPixel() == before && System.nanoTime() < until) { Thread.sleep(20); shadowOf(android.os.Looper.getMainLooper()).idle() }
            seen += main.wallpaperPixel()
        }
        // Red first, then green, blue and red again: three advances wrap around to the start once.
        assertEquals(colors + Color.RED, seen)
    }

    @Test
    fun videoAndColourModesAndDim() {
        val video = launchHome { wallpaper = "video"; videoUri = "file:///sdcard/clip.mp4"; wallpaperDim = 40 }
        // Video mode shows the video view and hides the image wallpaper view.
        assertEquals(View.VISIBLE, video.view<View>(R.id.video_wallpaper).visibility)
        assertEquals(View.GONE, video.view<View>(R.id.wallpaper).visibility)
        val color = launchHome { wallpaper = "color"; wallpaperDim = 40 }
        // Colour mode's pixel is the plain base colour, while the dim of 40 is held on the view.
        assertEquals(Color.parseColor("#1B2430"), color.wallpaperPixel())
        assertEquals(40, color.view<WallpaperView>(R.id.wallpaper).dim)
    }

    @Test
    fun onboardingAsksPerMissingPermissionThenFinishes() {
        val main = launchHome { onboardingDone = false }
        // The step count N is read from the first dialog's title, "Setup 1 of N", so the test
        // holds for any single-digit count.
        val total = Regex("Setup 1 of (\\d)").find(ShadowDialog.getLatestDialog().let { it as androidx.appcompat.app.AlertDialog }.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)!!.groupValues[1].toInt()
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Accepting the first step opens the overlay-permission settings screen.
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        // Pausing and resuming after the grant makes the activity notice it and toast
        // onboard_granted.
        homeController.pause().resume()
        assertEquals(app.getString(R.string.onboard_granted), ShadowToast.getTextOfLatestToast())
        // Every remaining step is declined with the negative button.
        repeat(total - 1) {
            dialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
            idle()
        }
        assertTrue(Prefs.get(app).onboardingDone)
        // The partial message carries total − 1, the number of declined steps.
        assertEquals(app.getString(R.string.onboard_partial, total - 1), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun broadcastsRefreshAndScreenOnBringsHomeBack() {
        val main = launchHome()
        Prefs.get(app).clockShow = false
        app.sendBroadcast(Intent(Prefs.ACTION_REFRESH).setPackage(app.packageName))
        idle()
        assertEquals(View.GONE, main.view<View>(R.id.clock).visibility)

        // The launcher is made the holder of the home role before the screen-on checks.
        shadowOf(app.getSystemService(RoleManager::class.java)).apply { addAvailableRole(RoleManager.ROLE_HOME); addHeldRole(RoleManager.ROLE_HOME) }
        // Earlier starts are cleared so the null check below sees only starts caused by these
        // broadcasts.
        shadowOf(main).clearNextStartedActivities()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle(3)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle(3)
        assertNull("dark for under 6 s", shadowOf(main).nextStartedActivity)
        // Dark for seven seconds: the screen-off time lies that far back.
        MainActivity::class.java.getDeclaredField("screenOffAt").apply { isAccessible = true }.setLong(main, System.currentTimeMillis() - 7000)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle(2)
        // Screen-on after a long dark period starts a HOME intent aimed at this package.
        val home = shadowOf(main).nextStartedActivity
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertEquals(app.packageName, home.`package`)
    }

    @Test
    fun defaultHomeIsRequestedAndTheSystemDesktopRestored() {
        val main = launchHome()
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_HOME)
        main.view<View>(R.id.home_page).performLongClick()
        // Entry 3 of the desktop menu requests the home role, recorded with REQUEST_ROLE_HOME.
        pick(3)
        assertEquals(HomeHelper.REQUEST_ROLE_HOME, shadowOf(main).nextStartedActivityForResult.requestCode)

        // Tile 1 of the first page is Restore desktop.
        val restore = { main.firstPage().flatten()[1].performClick() }
        restore()
        // With only this launcher answering HOME there is no other desktop, hence the toast.
        assertEquals(app.getString(R.string.home_no_other), ShadowToast.getTextOfLatestToast())
        // Phone.install adds a HOME activity that also has the DEFAULT category, so it now counts
        // as another home app.
        Phone.install(app, "com.example.home", "Stock home", Intent.CATEGORY_HOME)
        restore()
        assertEquals("com.example.home", shadowOf(main).nextStartedActivity.`package`)
        assertTrue(HomeHelper.suppressAutoHome)
        // suppressAutoHome lives on HomeHelper, not on the activity, so it is reset here to keep
        // it out of later tests.
        HomeHelper.suppressAutoHome = false
    }
}
