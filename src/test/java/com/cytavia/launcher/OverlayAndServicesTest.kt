/*
 * Drives the floating overlay service, the accessibility service, the notification listener and
 * the boot receiver under Robolectric, and checks each one through what the shadows record:
 * windows added to the window manager, global actions, media keys sent through AudioManager,
 * toasts, broadcasts and started services. Most tests first seed Prefs through overlay(), which
 * grants the overlay permission and starts the service. They then change Prefs and send a refresh
 * broadcast limited to the app package. After each broadcast they idle the main looper, so the
 * posted work has run before anything is asserted.
 */
package com.cytavia.launcher

import android.accessibilityservice.AccessibilityService
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Robolectric's shadows of the window, audio, media session and role managers record what the
 * services under test do, so no device is needed.
 */
@RunWith(RobolectricTestRunner::class)
class OverlayAndServicesTest {

    /** The connected accessibility service is a static of the process, which outlives a test. */
    @After
    fun unbindAccessibility() = DockAccessibilityService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    /**
     * Grants the overlay permission, resets Prefs and applies [setup] before create and
     * startCommand, so the service reads the wanted settings when it starts.
     */
    private fun overlay(setup: Prefs.() -> Unit): ServiceController<FloatingOverlayService> {
        ShadowSettings.setCanDrawOverlays(true)
        freshPrefs().apply(setup)
        // startCommand passes flags 0 and start id 1. The trailing idle lets the service add its
        // windows before the caller reads windows().
        return Robolectric.buildService(FloatingOverlayService::class.java).create().startCommand(0, 1).also { idle() }
    }

    /** A finger put on [window] at (20, 20) and moved 80 px to the right in two steps. */
    private fun dragRight80(window: View) {
        // One timestamp serves as both down time and event time for all four events, so they form
        // a single gesture measured from the down.
        val t = SystemClock.uptimeMillis()
        // Raw x runs 20, 60, 100, 100 at y = 20, which is a net move of 80 px to the right with no
        // vertical change.
        for ((action, dx) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_MOVE to 80f, MotionEvent.ACTION_UP to 80f)) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 20f + dx, 20f, 0))
        }
    }

    /** The accessibility service as the system binds it once the user turns it on. */
    private fun accessibility(): DockAccessibilityService =
        Robolectric.setupService(DockAccessibilityService::class.java).also {
            // setupService creates the service but does not connect it, so the protected
            // onServiceConnected is reached through reflection.
            DockAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
        }

    /**
     * Writes MusicListenerService into the secure setting of enabled notification listeners, which
     * marks the listener as allowed for the overlay's player.
     */
    private fun allowListener() = Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
        ComponentName(app, MusicListenerService::class.java).flattenToString())

    @Test
    fun floatingButtonRunsItsShortAndLongActions() {
        // Connected first, so the short action below reaches a live service.
        val a11y = accessibility()
        // The asserts below show a width of 60 for floatSizeDp 60 at the test density, and
        // floatAlpha 50 read as a percentage, giving 0.5f.
        overlay { floatingButton = true; floatShortAction = OverlayActions.HOME; floatLongAction = OverlayActions.APPS; floatSizeDp = 60; floatAlpha = 50 }
        val button = windows().single() as ImageView
        val lp = button.layoutParams as WindowManager.LayoutParams
        assertEquals(listOf(60, 0.5f), listOf(lp.width, lp.alpha))
        button.performClick()
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(a11y).globalActionsPerformed)
        button.performLongClick()
        // The long action APPS opens MainActivity and names the apps page in EXTRA_PAGE.
        val apps = shadowOf(app).nextStartedActivity
        assertEquals(listOf(MainActivity::class.java.name, Prefs.PAGE_APPS), listOf(apps.component?.className, apps.getStringExtra(Prefs.EXTRA_PAGE)))
    }

    @Test
    fun buttonActionsWithoutTheirServiceAndDragSavesThePlace() {
        // No accessibility service is connected here. BACK therefore only shows the
        // need-accessibility toast, while PLAY_PAUSE still dispatches its media key.
        overlay { floatingButton = true; floatShortAction = OverlayActions.BACK; floatLongAction = OverlayActions.PLAY_PAUSE }
        val button = windows().single()
        button.performClick()
        assertEquals(app.getString(R.string.overlay_need_accessibility), ShadowToast.getTextOfLatestToast())
        button.performLongClick()
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), mediaKeys())
        // The window origin before the drag. Afterwards the saved floatX must be 80 more and
        // floatY unchanged.
        val start = (button.layoutParams as WindowManager.LayoutParams).let { it.x to it.y }
        dragRight80(button)
        assertEquals(start.first + 80, Prefs.get(app).floatX)
        assertEquals(start.second, Prefs.get(app).floatY)
        // Only -1 means "not placed": a button saved partly past the left edge stays there.
        Prefs.get(app).floatX = -60
        // The refresh makes the service read Prefs again and move the window to the stored x.
        app.sendBroadcast(Intent(Prefs.ACTION_OVERLAY_REFRESH).setPackage(app.packageName))
        idle()
        assertEquals(-60, (button.layoutParams as WindowManager.LayoutParams).x)
    }

    @Test
    fun floatingPlayerShowsTheSessionAndSendsMediaKeys() {
        allowListener()
        // The session's controller reports the title "Song A" and a playing state, and is
        // registered with the media session manager that the player queries.
        val session = MediaSession(app, "test")
        val controller = session.controller
        shadowOf(controller).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song A").build())
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
        overlay { floatingPlayer = true; playerWidthDp = 300; playerX = 12; playerY = 34 }
        val player = windows().single()
        assertEquals("Song A", player.findViewById<TextView>(R.id.overlay_title).text)
        val lp = player.layoutParams as WindowManager.LayoutParams
        // The width comes from playerWidthDp (300 at the test density), and x and y from playerX
        // and playerY.
        assertEquals(listOf(300, 12, 34), listOf(lp.width, lp.x, lp.y))
        player.findViewById<View>(R.id.overlay_next).performClick()
        player.findViewById<View>(R.id.overlay_prev).performClick()
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS), mediaKeys())

        // A finger on the title drags the window; the place is saved and holds after a refresh.
        dragRight80(player)
        app.sendBroadcast(Intent(Prefs.ACTION_OVERLAY_REFRESH).setPackage(app.packageName))
        idle()
        // The drag takes playerX from 12 to 92 and leaves playerY at 34, and after the refresh the
        // captured layout params also read x = 92.
        assertEquals(listOf(92, 34, 92), listOf(Prefs.get(app).playerX, Prefs.get(app).playerY, lp.x))

        shadowOf(controller).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song B").build())
        // Only the metadata changed, so the new title "Song B" can reach the view only through the
        // media refresh broadcast.
        app.sendBroadcast(Intent(Prefs.ACTION_MEDIA_REFRESH).setPackage(app.packageName))
        idle()
        assertEquals("Song B", player.findViewById<TextView>(R.id.overlay_title).text)
    }

    @Test
    fun playerSaysWhatIsMissing() {
        overlay { floatingPlayer = true }
        val title = windows().single().findViewById<TextView>(R.id.overlay_title)
        // With no listener allowed, the title asks for the listener permission.
        assertEquals(app.getString(R.string.overlay_need_listener), title.text)
        allowListener()
        app.sendBroadcast(Intent(Prefs.ACTION_MEDIA_REFRESH).setPackage(app.packageName))
        idle()
        // Once the listener is allowed but no session is registered, the same title reports that
        // no music is playing.
        assertEquals(app.getString(R.string.overlay_no_music), title.text)
    }

    @Test
    fun refreshFollowsPrefsAndStopsWhenBothAreOff() {
        val service = overlay { floatingButton = true }
        Prefs.get(app).floatingPlayer = true
        app.sendBroadcast(Intent(Prefs.ACTION_OVERLAY_REFRESH).setPackage(app.packageName))
        idle()
        // Switching the player on while the button runs, then refreshing, adds the player as a
        // second window.
        assertEquals(2, windows().size)
        Prefs.get(app).apply { floatingPlayer = false; floatingButton = false }
        app.sendBroadcast(Intent(Prefs.ACTION_OVERLAY_REFRESH).setPackage(app.packageName))
        idle()
        // With both switched off, the refresh makes the service stop itself, and after destroy no
        // window is left.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertEquals(0, windows().size)
    }

    @Test
    fun withoutOverlayPermissionItSaysSoAndStops() {
        freshPrefs().floatingButton = true
        // Started directly instead of through overlay(), so the overlay permission is not granted.
        val service = Robolectric.buildService(FloatingOverlayService::class.java).create().startCommand(0, 1).get()
        assertEquals(app.getString(R.string.overlay_need_permission), ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun accessibilityReturnsHomeGatedAndCapped() {
        freshPrefs()
        // The test app holds ROLE_HOME and a second home app, com.example.home, is installed,
        // whose windows are the ones that set off a return.
        shadowOf(app.getSystemService(RoleManager::class.java)).apply { addAvailableRole(RoleManager.ROLE_HOME); addHeldRole(RoleManager.ROLE_HOME) }
        Phone.install(app, "com.example.home", "Stock home", Intent.CATEGORY_HOME)
        val a11y = accessibility()
        fun show(pkg: String, afterMs: Long) {
            // Advances the main looper clock before each event, so the gaps between events are
            // exact.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMs))
            a11y.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
        }
        show("com.example.home", 1300)
        // The first return happens at 1300 ms, and the same window at 1800 ms causes no second
        // one.
        show("com.example.home", 500)
        assertEquals("the second check within 1.2 s is ignored", 1, shadowOf(a11y).globalActionsPerformed.size)
        show("com.example.maps", 1300)
        // The maps window arrives at 3100 ms, then home windows at 4400, 5700, 7000, 8300 and 9600
        // ms, and the count stops at four.
        repeat(5) { show("com.example.home", 1300) }
        assertEquals("at most four returns a minute", 4, shadowOf(a11y).globalActionsPerformed.size)
        // At 69600 ms all four earlier returns are more than 60 s old, so one more is allowed.
        show("com.example.home", 60_000)
        assertEquals(5, shadowOf(a11y).globalActionsPerformed.size)
        HomeHelper.suppressAutoHome = true
        // While suppressAutoHome is set, a home window causes no return.
        show("com.example.home", 1300)
        assertEquals(5, shadowOf(a11y).globalActionsPerformed.size)
        // A window of the launcher's own package clears the suppression flag.
        show(app.packageName, 1300)
        assertEquals(false, HomeHelper.suppressAutoHome)
    }

    @Test
    fun musicListenerAnnouncesARefreshWhenConnected() {
        Robolectric.setupService(MusicListenerService::class.java).onListenerConnected()
        // The last broadcast must be ACTION_MEDIA_REFRESH limited to the app package, the same
        // broadcast the player tests send to update the title.
        val sent = shadowOf(app).broadcastIntents.last()
        assertEquals(listOf(Prefs.ACTION_MEDIA_REFRESH, app.packageName), listOf(sent.action, sent.`package`))
    }

    @Test
    fun receiverRefreshesAndRestartsTheOverlayAfterBootOnly() {
        fun receive(action: String) = LauncherReceiver().onReceive(app, Intent(action))
        freshPrefs().floatingButton = true
        // A time change only sends ACTION_REFRESH and starts no service.
        receive(Intent.ACTION_TIME_CHANGED)
        assertEquals(Prefs.ACTION_REFRESH, shadowOf(app).broadcastIntents.last().action)
        assertNull(shadowOf(app).nextStartedService)
        // After boot with floatingButton on, the receiver starts FloatingOverlayService.
        receive(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(FloatingOverlayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        Prefs.get(app).floatingButton = false
        // With the button turned off, a package replacement starts nothing.
        receive(Intent.ACTION_MY_PACKAGE_REPLACED)
        assertNull(shadowOf(app).nextStartedService)
        // The broadcast list is cleared first, so the zero count shows that screen-on sends
        // nothing at all.
        shadowOf(app).clearBroadcastIntents()
        receive(Intent.ACTION_SCREEN_ON)
        assertEquals(0, shadowOf(app).broadcastIntents.size)
    }
}
