/*
 * Runs the launcher's single screen: a wallpaper layer (image, slideshow, system wallpaper, solid
 * color or muted looping video), a clock, a dock on one edge, a paged all-apps grid reached by
 * swiping left, and a drawer used to launch apps or to pick one for the dock. Every visual setting
 * is read from Prefs and pushed into the views by applyAll, which runs on create, on each resume
 * and on a package-local refresh broadcast, so Prefs stays the source of truth and views are
 * rebuilt from it. Dock edits change the adapter's list first and are then written back by
 * persistDock. A first-run onboarding flow shows one dialog per missing permission and advances
 * from onResume, the permission callback or the activity result. Picked files come back through
 * onActivityResult and are routed by request code and pendingIconKey.
 */
package com.cytavia.launcher

import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.sqrt

class MainActivity : AppCompatActivity() {

    /**
     * Assigned first in onCreate; most apply methods read it, so onWindowFocusChanged checks that
     * it is initialized before using it.
     */
    private lateinit var prefs: Prefs
    private lateinit var mediaKeys: MediaKeyDispatcher

    private lateinit var wallpaperView: WallpaperView
    private lateinit var videoView: VideoView
    private lateinit var clock: ClockDateView
    internal lateinit var swipeHost: SwipeHostLayout
    private lateinit var homePage: View
    private lateinit var appsPage: View
    private lateinit var appsRecycler: RecyclerView
    /**
     * Adapter for the horizontal all-apps pager; it stays null until setupAppsPage runs.
     */
    private var appsPager: AppsPagerAdapter? = null
    /**
     * Index of the pager page that was visible when scrolling last settled. A value of 0 is what
     * lets a right swipe on the apps page return home.
     */
    private var appsPagerPage: Int = 0
    private lateinit var dockContainer: FrameLayout
    private lateinit var dockBg: FrostedDockView
    private lateinit var dockInner: LinearLayout
    private lateinit var dockList: RecyclerView
    private lateinit var drawerPanel: View
    private lateinit var drawerRecycler: RecyclerView
    private lateinit var drawerSearch: EditText
    private lateinit var drawerHint: TextView

    /**
     * 0 means the home page is showing and 1 means the apps page is showing. showAppsPage and
     * showHomePage use it to ignore repeat calls.
     */
    private var page: Int = 0
    /**
     * Decides what a tap in the drawer does: launch the app, append it to the dock, or replace the
     * dock item at replacePosition. closeDrawer resets it to normal.
     */
    private var drawerMode: Int = DRAWER_NORMAL
    /**
     * Dock position that a replace-mode pick overwrites; -1 when no replace is pending.
     */
    private var replacePosition: Int = -1

    private var apps: List<AppInfo> = emptyList()
    private var appAdapter: AppAdapter? = null
    internal var dockAdapter: DockAdapter? = null
    private var touchHelper: ItemTouchHelper? = null

    private var receiverRegistered = false
    /**
     * Fingerprint of the inputs behind the current wallpaper bitmap. applyWallpaper skips decoding
     * when the new fingerprint matches, and callers clear it to force a fresh decode.
     */
    private var lastWallpaperKey = ""
    /**
     * Bitmap currently shown, which is also handed to the dock background; applyDockStyle passes
     * it again after a style change.
     */
    private var wallpaperBitmap: Bitmap? = null
    /**
     * Position in the slideshow list of the image now shown; showNextSlide advances it modulo the
     * list size.
     */
    private var slideshowIndex = 0
    private var slideshowRunning = false
    /**
     * Generation counter. It is bumped by applyWallpaper and by each slide request, so a
     * background decode that finishes after a newer request sees a different token and is thrown
     * away.
     */
    private var slideToken = 0
    /**
     * URI of the video already handed to the VideoView, or null when no video is loaded. It lets
     * applyVideoWallpaper resume playback instead of reloading the same file.
     */
    private var loadedVideoUri: String? = null
    private val slideshowHandler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling slide timer. It stops rescheduling once stopSlideshow clears the running
     * flag or the wallpaper mode is no longer slideshow.
     */
    private val slideshowTask = object : Runnable {
        override fun run() {
            if (!slideshowRunning || !isWallpaperMode("slideshow")) return
            showNextSlide()
            // The interval is floored at 8 seconds, so a stored interval of 3 gives a delay of
            // 8000 ms and a stored 15 gives 15000 ms.
            slideshowHandler.postDelayed(this, prefs.slideshowInterval.coerceAtLeast(8) * 1000L)
        }
    }

    private val restoreHandler = Handler(Looper.getMainLooper())
    /**
     * Time of the last screen-off broadcast, or 0 after maybeRestoreHome has consumed it.
     */
    private var screenOffAt: Long = 0L
    /**
     * Kept as one instance so maybeRestoreHome and onDestroy can cancel a pending restore with
     * removeCallbacks.
     */
    private val restoreHomeRunnable = Runnable { bringHomeToFront() }

    /**
     * Onboarding steps that were missing when the flow started, in order 0..4. onboardIndex points
     * into this array and is -1 when no flow is active.
     */
    private var onboardSteps: IntArray = intArrayOf()
    private var onboardIndex: Int = -1
    /**
     * Step whose settings page or permission request is open, or -1. The callback that sees this
     * value when the user returns advances the flow exactly once.
     */
    private var onboardPending: Int = -1

    /**
     * Handles both system screen and time broadcasts and the app's own refresh actions. It is
     * registered as not exported, so the custom actions arrive only from this package.
     */
    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                // Only the timestamp is recorded here; the choice about restoring home is made
                // when the screen comes back on.
                Intent.ACTION_SCREEN_OFF -> screenOffAt = System.currentTimeMillis()
                // Screen-on handling depends on a screen-off time recorded earlier; without one it
                // does nothing.
                Intent.ACTION_SCREEN_ON -> maybeRestoreHome()
                "com.cytavia.launcher.ACTION_REFRESH" -> { applyAll(); clock.updateTime() }
                "com.cytavia.launcher.ACTION_DOCK_REFRESH" -> applyDockStyle()
                // The minute tick updates the clock text; TIME_TICK is delivered only to receivers
                // registered at runtime, which is why this receiver is registered in code.
                Intent.ACTION_TIME_TICK -> clock.updateTime()
                "com.cytavia.launcher.ACTION_WINDOW_FLAGS" -> applyWindowFlags()
            }
        }
    }

    /**
     * Brings the launcher back to the front after the screen was off for at least MIN_DARK_MS and
     * only while this app is the default home. For example, screen off at t=0 and on at t=10000 ms
     * passes the 6000 ms check and schedules a restore at +1200 ms; screen on at t=4000 ms does
     * nothing.
     */
    private fun maybeRestoreHome() {
        val off = screenOffAt
        // Consuming the timestamp means a second screen-on without a new screen-off cannot
        // schedule another restore.
        screenOffAt = 0L
        if (off <= 0L) return
        if (System.currentTimeMillis() - off < MIN_DARK_MS) return
        if (!HomeHelper.isDefaultHome(this)) return
        // Removing first keeps at most one restore pending when screen-on events arrive close
        // together.
        restoreHandler.removeCallbacks(restoreHomeRunnable)
        restoreHandler.postDelayed(restoreHomeRunnable, RESTORE_DELAY_MS)
    }

    /**
     * Starts this package's own HOME activity as a new task, then reapplies immersive flags right
     * away and again 700 ms later. The guards drop the call if the activity is going away or is no
     * longer the default home.
     */
    private fun bringHomeToFront() {
        if (isFinishing || isDestroyed) return
        if (!HomeHelper.isDefaultHome(this)) return
        try {
            // Failures to start the activity are ignored; the window flags are still applied
            // below.
            startActivity(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .setPackage(packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Exception) {
        }
        applyWindowFlags()
        // Second pass after FULLSCREEN_REAPPLY_MS, checked again against finishing or destroyed
        // because the activity may have gone away during the delay.
        restoreHandler.postDelayed({
            if (!isFinishing && !isDestroyed) applyWindowFlags()
        }, FULLSCREEN_REAPPLY_MS)
    }

    /**
     * Reports whether the requirement behind an onboarding step is already met. Unknown step
     * numbers count as granted.
     */
    private fun grantedForStep(step: Int): Boolean = when (step) {
        STEP_OVERLAY -> Perms.overlay(this)
        STEP_MEDIA -> Perms.media(this)
        STEP_LISTENER -> Perms.notificationListener(this)
        STEP_ACCESS -> Perms.accessibility(this)
        STEP_HOME -> HomeHelper.isDefaultHome(this)
        else -> true
    }

    /**
     * Collects the steps 0..4 that are not yet granted and, if any are missing, starts the dialog
     * sequence at the first one. It returns early when onboarding is marked done or a flow is
     * already running, so repeated calls from onResume do not restart it.
     */
    private fun startOnboardingIfNeeded() {
        if (prefs.onboardingDone || onboardIndex >= 0) return
        // This range must cover every STEP_ constant in the companion object; a new step needs a
        // wider range here.
        val missing = (0..4).filter { !grantedForStep(it) }
        if (missing.isEmpty()) {
            prefs.onboardingDone = true
            return
        }
        onboardSteps = missing.toIntArray()
        onboardIndex = 0
        showOnboardStep()
    }

    /**
     * Shows a non-cancelable dialog for the current step with a 1-based counter, such as step 2 of
     * 3. Grant hands off to grantOnboardStep and Later moves straight to the next step.
     */
    private fun showOnboardStep() {
        if (isFinishing || isDestroyed) return
        // An index out of range means the flow is over, so this closes it instead of reading past
        // the array.
        if (onboardIndex < 0 || onboardIndex >= onboardSteps.size) {
            finishOnboarding()
            return
        }
        val step = onboardSteps[onboardIndex]
        val total = onboardSteps.size
        val message = getString(stepMessage(step))
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.onboard_title, onboardIndex + 1, total))
            .setMessage(message)
            .setPositiveButton(R.string.onboard_grant) { d, _ ->
                d.dismiss()
                grantOnboardStep(step)
            }
            .setNegativeButton(R.string.onboard_later) { d, _ ->
                d.dismiss()
                advanceOnboarding()
            }
            .setCancelable(false)
            .show()
    }

    private fun stepMessage(step: Int): Int = when (step) {
        STEP_OVERLAY -> R.string.onboard_overlay_msg
        STEP_MEDIA -> R.string.onboard_media_msg
        STEP_LISTENER -> R.string.onboard_listener_msg
        STEP_ACCESS -> R.string.onboard_access_msg
        else -> R.string.onboard_home_msg
    }

    /**
     * Opens the screen or permission prompt for a step and records it as pending so the return
     * path can advance. If nothing could be opened (an exception, or the home request returning
     * false), the pending mark is cleared and the flow moves on at once with a notice.
     */
    private fun grantOnboardStep(step: Int) {
        onboardPending = step
        var launched = true
        try {
            when (step) {
                STEP_OVERLAY -> startActivity(Perms.overlayIntent(this))
                // Runtime permissions are not checked in onResume; onRequestPermissionsResult
                // advances the flow for this step.
                STEP_MEDIA -> requestPermissions(Perms.mediaPermissions(), REQUEST_ONBOARD_MEDIA)
                STEP_LISTENER -> startActivity(Perms.notificationListenerIntent())
                STEP_ACCESS -> startActivity(Perms.accessibilityIntent())
                // requestDefaultHome returns whether a request was actually started; false falls
                // through to the not-launched path.
                STEP_HOME -> launched = HomeHelper.requestDefaultHome(this)
                else -> launched = false
            }
        } catch (_: Exception) {
            launched = false
        }
        if (!launched) {
            onboardPending = -1
            toast(R.string.onboard_no_page)
            advanceOnboarding()
        }
    }

    /**
     * Called on each resume: if a settings page was opened for a step, it reports whether that
     * step is now granted and moves on. The media step is skipped here because its permission
     * callback handles it, and a step already handled by onActivityResult has cleared
     * onboardPending before onResume runs.
     */
    private fun resumeOnboarding() {
        val step = onboardPending
        if (step < 0 || step == STEP_MEDIA) return
        onboardPending = -1
        toast(if (grantedForStep(step)) R.string.onboard_granted else R.string.onboard_not_granted)
        advanceOnboarding()
    }

    /**
     * Moves to the next step, or finishes once the index passes the last step.
     */
    private fun advanceOnboarding() {
        onboardIndex++
        if (onboardIndex >= onboardSteps.size) finishOnboarding() else showOnboardStep()
    }

    /**
     * Counts steps that are still not granted, resets the flow state and marks onboarding done
     * whether or not every step succeeded. The toast reports either full success or how many steps
     * remain.
     */
    private fun finishOnboarding() {
        val missing = onboardSteps.count { !grantedForStep(it) }
        onboardIndex = -1
        onboardPending = -1
        prefs.onboardingDone = true
        toast(if (missing == 0) getString(R.string.onboard_all_done) else getString(R.string.onboard_partial, missing))
    }

    /**
     * The order matters: Prefs before migration, views bound before any setup touches them, and
     * the receiver registered before applyAll so refresh broadcasts sent during startup are not
     * missed. The extra_page value "apps" opens straight onto the apps page.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = Prefs.get(this)
        mediaKeys = MediaKeyDispatcher(this)
        // Runs once per stored preference version, before any view reads the preferences it
        // rewrites.
        migratePreferences()
        bindViews()
        setupDrawer()
        setupAppsPage()
        setupSwipePages()
        setupDesktopMenu()
        setupBackHandling()
        registerRefreshReceiver()
        applyAll()
        ensureOverlayService()
        if (intent.getStringExtra("extra_page") == "apps") showAppsPage()
    }

    /**
     * applyAll rebuilds views from Prefs in case settings changed while away. The overlay service
     * is then asked to refresh. resumeOnboarding runs before startOnboardingIfNeeded so a step
     * returning from a settings page is resolved before deciding whether a new flow is needed.
     */
    override fun onResume() {
        super.onResume()
        applyAll()
        ensureOverlayService()
        try {
            sendBroadcast(Intent("com.cytavia.launcher.ACTION_OVERLAY_REFRESH").setPackage(packageName))
        } catch (_: Exception) {
        }
        resumeOnboarding()
        startOnboardingIfNeeded()
    }

    /**
     * Stops the slide timer and pauses video while hidden; applyAll on resume restarts both
     * through applyWallpaper.
     */
    override fun onPause() {
        stopSlideshow()
        try {
            videoView.pause()
        } catch (_: Exception) {
        }
        super.onPause()
    }

    /**
     * A new launch of this activity closes the drawer and shows the apps page when extra_page is
     * "apps", otherwise the home page.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see these extras.
        setIntent(intent)
        closeDrawer()
        if (intent.getStringExtra("extra_page") == "apps") showAppsPage() else showHomePage()
    }

    /**
     * Cancels timers and any pending home restore before unregistering, so no callback touches
     * views after destruction.
     */
    override fun onDestroy() {
        stopSlideshow()
        restoreHandler.removeCallbacks(restoreHomeRunnable)
        if (receiverRegistered) {
            try {
                unregisterReceiver(refreshReceiver)
            } catch (_: Exception) {
            }
            receiverRegistered = false
        }
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This request code is handled before the RESULT_OK check and ignores the result code,
        // reporting only whether the app is now the default home; it also advances onboarding when
        // the home step was pending.
        if (requestCode == HomeHelper.REQUEST_ROLE_HOME) {
            toast(if (HomeHelper.isDefaultHome(this)) R.string.home_set_ok else R.string.home_request_failed)
            if (onboardPending == STEP_HOME) {
                onboardPending = -1
                advanceOnboarding()
            }
            return
        }
        // For file picks, a cancel or failure leaves both the wallpaper and pendingIconKey
        // unchanged.
        if (resultCode != RESULT_OK) return
        // Only the first returned URI is used, even when several were returned.
        val uri: Uri = data?.let(::resultUris)?.firstOrNull() ?: return
        when (requestCode) {
            REQUEST_PICK_WALLPAPER -> {
                takeUriPermission(this, uri)
                prefs.wallpaperUri = uri.toString()
                prefs.wallpaper = "single"
                // Clearing the fingerprint forces applyWallpaper to decode the new file even if
                // the other inputs match.
                lastWallpaperKey = ""
                applyWallpaper()
            }
            REQUEST_PICK_ICON -> {
                // The icon target was stored by pickIcon; a result without one is dropped, and the
                // key is cleared so a later result cannot reuse it.
                val key = pendingIconKey ?: return
                pendingIconKey = null
                val ok = IconStore.save(this, key, uri)
                toast(if (ok) R.string.icon_saved else R.string.icon_failed)
                // The floating button icon lives in the overlay service, so it is told to refresh;
                // every other key belongs to apps or dock items and needs reloadApps.
                if (key == "floating-button") {
                    try {
                        sendBroadcast(Intent("com.cytavia.launcher.ACTION_OVERLAY_REFRESH").setPackage(packageName))
                    } catch (_: Exception) {
                    }
                } else {
                    reloadApps()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_ONBOARD_MEDIA) return
        onboardPending = -1
        toast(if (Perms.media(this)) R.string.onboard_granted else R.string.onboard_not_granted)
        advanceOnboarding()
    }

    /**
     * Upgrades stored settings to version 6 once. Before version 4, dock blur is rescaled by 5/2
     * and clamped, so 20 becomes 50 and 50 becomes 125, clamped to 100. The app grid is reset to
     * auto, and the listed action keys are removed from an existing dock.
     */
    private fun migratePreferences() {
        if (prefs.prefVersion >= 6) return
        if (prefs.prefVersion < 4) {
            if (prefs.has("dock_blur")) {
                // Integer math: 7 * 5 = 35, and 35 / 2 = 17.
                prefs.dockBlur = (prefs.dockBlur * 5 / 2).coerceIn(0, 100)
            }
        }
        if (prefs.prefVersion < 6) {
            prefs.appGrid = "auto"
        }
        // An empty dock list is left as it is here, so reloadApps can still build the default dock
        // if the dock has not been initialized.
        val existing = prefs.dockItemList
        if (existing.isNotEmpty()) {
            val removed = setOf(
                "action:all_apps", "action:settings", "action:nav",
                "action:bluetooth", "action:voice",
            )
            // Only the listed action keys are dropped; app keys and other actions keep their
            // order.
            val cleaned = existing.filterNot { it in removed }
            prefs.saveDockItems(cleaned)
            prefs.dockInitialized = true
        }
        prefs.prefVersion = 6
    }

    /**
     * Every lateinit view field is assigned here; the setup methods that follow depend on it.
     */
    private fun bindViews() {
        wallpaperView = findViewById(R.id.wallpaper)
        videoView = findViewById(R.id.video_wallpaper)
        clock = findViewById(R.id.clock)
        swipeHost = findViewById(R.id.swipe_host)
        homePage = findViewById(R.id.home_page)
        appsPage = findViewById(R.id.apps_page)
        appsRecycler = findViewById(R.id.apps_recycler)
        dockContainer = findViewById(R.id.dock_container)
        dockBg = findViewById(R.id.dock_bg)
        dockInner = findViewById(R.id.dock_inner)
        dockList = findViewById(R.id.dock_recycler)
        drawerPanel = findViewById(R.id.drawer_panel)
        drawerRecycler = findViewById(R.id.drawer_recycler)
        drawerSearch = findViewById(R.id.drawer_search)
        drawerHint = findViewById(R.id.drawer_hint)
    }

    /**
     * The drawer adapter's click behavior depends on drawerMode at the moment of the tap, so one
     * adapter serves launching, adding to the dock and replacing a dock item. A long press in
     * replace mode also replaces; in other modes it opens the app menu.
     */
    private fun setupDrawer() {
        appAdapter = AppAdapter(
            onClick = { app ->
                when (drawerMode) {
                    DRAWER_ADD -> {
                        addDockItem(DockItem.app(app))
                        toast(R.string.dock_added)
                        closeDrawer()
                    }
                    DRAWER_REPLACE -> {
                        replaceDockItem(replacePosition, DockItem.app(app))
                        toast(R.string.dock_replaced)
                        closeDrawer()
                    }
                    else -> launchApp(app)
                }
            },
            onLongClick = { app ->
                if (drawerMode == DRAWER_REPLACE) {
                    replaceDockItem(replacePosition, DockItem.app(app))
                    toast(R.string.dock_replaced)
                    closeDrawer()
                } else {
                    showAppMenu(app)
                }
                true
            },
            nameSizeSp = prefs.appNameSizeSp,
        )
        // The drawer grid is fixed at 5 columns, independent of resolveGrid.
        drawerRecycler.layoutManager = GridLayoutManager(this, 5)
        drawerRecycler.adapter = appAdapter
        // Each text change filters the drawer list; openDrawer clears both the field and the
        // filter.
        drawerSearch.addTextChangedObserver { text -> appAdapter?.filter(text) }
        findViewById<View>(R.id.drawer_close).setOnClickListener { closeDrawer() }
        // A tap on the panel outside any item closes the drawer.
        drawerPanel.setOnClickListener { closeDrawer() }
    }

    /**
     * Sets up the all-apps pages as a horizontal list that snaps to one page at a time. The scroll
     * listener records the settled page and allows the host's right swipe only on page 0, so a
     * right swipe on later pages scrolls the pager back rather than leaving it.
     */
    private fun setupAppsPage() {
        appsPager = AppsPagerAdapter(
            onAppClick = { app -> app?.let(::launchApp) },
            onAppLongClick = { app ->
                app?.let(::showAppMenu)
                true
            },
            onSettingsClick = { startActivity(Intent(this, SettingsActivity::class.java)) },
            onRestoreClick = { restoreSystemDesktop() },
            onActionLongClick = { id -> showActionIconMenu(id) },
        )
        appsRecycler.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        appsRecycler.adapter = appsPager
        // Snapping makes findFirstVisibleItemPosition equal the page the user settled on.
        PagerSnapHelper().attachToRecyclerView(appsRecycler)
        appsRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                val lm = rv.layoutManager as? LinearLayoutManager ?: return
                appsPagerPage = lm.findFirstVisibleItemPosition().coerceAtLeast(0)
                // Right swipe returns home only from the first page of apps.
                swipeHost.allowSwipeRight = appsPagerPage == 0
            }
        })
    }

    /**
     * Starts in the home-page state: a left swipe opens apps, a right swipe is off.
     */
    private fun setupSwipePages() {
        swipeHost.allowSwipeLeft = true
        swipeHost.allowSwipeRight = false
        // A left swipe is ignored while the drawer is open or when page swiping is turned off in
        // Prefs.
        swipeHost.onSwipeLeft = {
            if (drawerPanel.visibility != View.VISIBLE && prefs.swipePage) {
                showAppsPage()
            }
        }
        swipeHost.onSwipeRight = {
            if (page == 1) showHomePage()
        }
    }

    private fun setupDesktopMenu() {
        // A long press on empty home space opens the desktop menu; returning true consumes the
        // press.
        homePage.setOnLongClickListener {
            showDesktopMenu()
            true
        }
    }

    /**
     * The callback stays enabled, so Back closes the drawer, then goes from apps to home, and on
     * the home page does nothing instead of finishing the launcher.
     */
    private fun setupBackHandling() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    when {
                        drawerPanel.visibility == View.VISIBLE -> closeDrawer()
                        page == 1 -> showHomePage()
                        else -> Unit
                    }
                }
            },
        )
    }

    /**
     * Registers once per activity instance; the flag lets onDestroy unregister only if this call
     * ran.
     */
    private fun registerRefreshReceiver() {
        val filter = IntentFilter().apply {
            addAction("com.cytavia.launcher.ACTION_REFRESH")
            addAction("com.cytavia.launcher.ACTION_WINDOW_FLAGS")
            addAction("com.cytavia.launcher.ACTION_DOCK_REFRESH")
            addAction(Intent.ACTION_TIME_TICK)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
        }
        // RECEIVER_NOT_EXPORTED keeps other apps from sending the custom actions; the app's own
        // broadcasts reach it because they target this package.
        ContextCompat.registerReceiver(this, refreshReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        receiverRegistered = true
    }

    /**
     * Starts the overlay service only when a floating feature is on and the overlay permission is
     * granted.
     */
    private fun ensureOverlayService() {
        if (!prefs.floatingPlayer && !prefs.floatingButton) return
        if (!Settings.canDrawOverlays(this)) return
        FloatingOverlayService.start(this)
    }

    /**
     * Switches to the apps page with a 260 ms slide and fade: apps come in from 18% of screen
     * width on the right while home slides 12% to the left and the dock slides off past its own
     * width. On a 1920 px wide screen, apps start at x = 345.6 px and home ends at x = -230.4 px.
     * It always opens on the first pager page.
     */
    private fun showAppsPage() {
        // A repeat call while already on apps does nothing, so the pager position is not reset.
        if (page == 1) return
        page = 1
        appsPagerPage = 0
        appsRecycler.scrollToPosition(0)
        swipeHost.allowSwipeLeft = false
        swipeHost.allowSwipeRight = true
        val offset = resources.displayMetrics.widthPixels.toFloat()
        appsPage.visibility = View.VISIBLE
        appsPage.alpha = 0f
        appsPage.translationX = offset * 0.18f
        appsPage.animate().alpha(1f).translationX(0f).setDuration(260).start()
        homePage.animate().alpha(0f).translationX(-offset * 0.12f).setDuration(260).withEndAction {
            homePage.visibility = View.GONE
        }.start()
        // The dock is moved off-screen and faded rather than hidden, so showHomePage can animate
        // it back to 0.
        dockContainer.animate()
            .translationX(-dockContainer.width.toFloat() - dp(24))
            .alpha(0f)
            .setDuration(220)
            .start()
    }

    /**
     * Returns to home with the reverse animation and hides the apps page when it ends. When
     * already on home it only restores the final positions without animating, which puts the views
     * back in place if an animation was cut short.
     */
    private fun showHomePage() {
        if (page == 0) {
            homePage.visibility = View.VISIBLE
            homePage.alpha = 1f; homePage.translationX = 0f
            dockContainer.translationX = 0f; dockContainer.alpha = 1f
            swipeHost.allowSwipeLeft = true; swipeHost.allowSwipeRight = false
            return
        }
        page = 0
        swipeHost.allowSwipeLeft = true
        swipeHost.allowSwipeRight = false
        val offset = resources.displayMetrics.widthPixels.toFloat()
        homePage.visibility = View.VISIBLE
        homePage.animate().alpha(1f).translationX(0f).setDuration(260).start()
        dockContainer.animate().translationX(0f).alpha(1f).setDuration(260).start()
        appsPage.animate().alpha(0f).translationX(offset * 0.18f).setDuration(260).withEndAction {
            appsPage.visibility = View.GONE
        }.start()
    }

    /**
     * Menu positions map to actions by index, so adding or reordering entries means updating both
     * the array and the when below.
     */
    private fun showDesktopMenu() {
        val items = arrayOf<CharSequence>(
            getString(R.string.desktop_menu_settings),
            getString(R.string.desktop_menu_wallpaper),
            getString(R.string.desktop_menu_apps),
            getString(R.string.desktop_menu_home),
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.desktop_menu_title)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> startActivity(Intent(this, SettingsActivity::class.java))
                    1 -> showWallpaperPicker()
                    2 -> showAppsPage()
                    3 -> setDefaultLauncher()
                }
            }
            .show()
    }

    /**
     * The icon override key is the app key with an "app:" prefix, the same form reloadApps uses to
     * look overrides up. Positions in the when below follow the order of the array.
     */
    private fun showAppMenu(app: AppInfo) {
        val key = "app:${app.key}"
        val items = arrayOf<CharSequence>(
            getString(R.string.drawer_add_to_dock),
            getString(R.string.dock_change_icon),
            getString(R.string.dock_reset_icon),
            getString(R.string.hide_app),
            getString(R.string.drawer_launch),
        )
        AlertDialog.Builder(this)
            .setTitle(app.label)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> {
                        addDockItem(DockItem.app(app))
                        toast(R.string.dock_added)
                    }
                    1 -> pickIcon(key)
                    2 -> {
                        IconStore.clear(this, key)
                        toast(R.string.icon_reset)
                        reloadApps()
                    }
                    // 隐藏应用：从抽屉 / 动作条 / 全部应用里藏起来（不显示 + 不保留入 Dock）。
                    3 -> {
                        prefs.hideApp(app.key)
                        reloadApps()
                        toast("${getString(R.string.app_hidden)} · ${app.label}")
                    }
                    else -> launchApp(app)
                }
            }
            .show()
    }

    /**
     * Reapplies every Prefs-driven setting in a fixed order: window flags, wallpaper, clock, dock
     * style, dock side, swipe switch, then apps and dock contents. applyDockSide replaces the
     * dock's layout manager before reloadApps installs a fresh dock adapter.
     */
    private fun applyAll() {
        applyWindowFlags()
        applyWallpaper()
        applyClock()
        applyDockStyle()
        applyDockSide()
        swipeHost.swipeEnabled = prefs.swipePage
        reloadApps()
    }

    /**
     * Lays the window out behind the system bars and hides them, letting a swipe show them
     * briefly. Before Android R the same effect is also set with the older flags. It also sets or
     * clears keep-screen-on to match Prefs.
     */
    private fun applyWindowFlags() {
        val decor = window.decorView
        // Drawing behind the system bars keeps the layout from jumping when the bars appear
        // briefly.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, decor)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Older releases also need the legacy visibility flags and FLAG_FULLSCREEN for the same
        // immersive result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION")
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        // 常亮：不熄屏。
        if (prefs.keepAwake) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Focus returning, for example after a dialog or notification shade, can bring the bars back,
     * so immersive mode is reapplied.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus can change before onCreate has assigned prefs; the check avoids reading an
        // uninitialized property.
        if (hasFocus && ::prefs.isInitialized) applyWindowFlags()
    }

    // --- 壁纸 ---
    private fun wallpaperMode(): String {
        // The stored value "custom" is treated as "single", so both use the same image path.
        val m = prefs.wallpaper
        return if (m == "custom") "single" else m
    }

    /**
     * Rebuilds the app list, with hidden apps removed and custom icons applied, and pushes it to
     * the drawer and pager. It then rebuilds the dock from stored keys using a new DockAdapter.
     * Dock keys whose app is missing, hidden or uninstalled, and action keys not listed in
     * QuickActions.ALL, are left out of the view but stay in Prefs until persistDock rewrites
     * them.
     */
    private fun reloadApps() {
        // 隐藏应用：不显示，也不在动作条保留入口。
        val hidden = prefs.hiddenAppKeys
        // 自定义图标覆盖：优先使用用户单独设置的图标。
        apps = AppRepository.loadApps(this)
            .filter { it.key !in hidden }
            .map { app ->
                val override = IconStore.load(this, "app:${app.key}")
                if (override != null) app.copy(icon = override) else app
            }
        appAdapter?.setNameSizeSp(prefs.appNameSizeSp)
        appAdapter?.submit(apps)
        refreshAppsPager()
        // 首次启动：自动生成默认 Dock；之后严格按用户操作（含手动清空）来。
        val dockKeys = if (!prefs.dockInitialized) {
            // On first run the defaults are chosen from the loaded apps and saved. Once
            // dockInitialized is set, an empty stored list stays empty.
            val defaults = AppRepository.defaultDockKeys(apps)
            prefs.saveDockItems(defaults)
            prefs.dockInitialized = true
            defaults
        } else {
            prefs.dockItemList
        }
        // The lookup key matches the "app:" form stored in the dock list.
        val byKey = apps.associateBy { "app:${it.key}" }
        val items = dockKeys.mapNotNull { key ->
            when {
                key.startsWith("app:") -> byKey[key]?.let(DockItem::app)
                key.startsWith("action:") -> {
                    val actionId = key.removePrefix("action:")
                    // For actions, a custom icon stored under the full "action:" key takes
                    // precedence over the built-in one.
                    if (QuickActions.ALL.contains(actionId)) {
                        DockItem.action(
                            actionId,
                            QuickActions.label(this, actionId),
                            IconStore.load(this, key) ?: QuickActions.icon(this, actionId),
                        )
                    } else null
                }
                else -> null
            }
        }
        // 动作条用用户设置的图标大小（独立于 App 网格）
        val vertical = prefs.dockSide != "bottom"
        // A new adapter is built on every reload so orientation, sizes and name display pick up
        // current Prefs; the field and the list are switched to it together so dock edits act on
        // what is shown.
        val adapter = DockAdapter(
            vertical = vertical,
            iconSizePx = dp(dockIconDp()),
            gapPx = dp(prefs.dockGapDp),
            nameSizeSp = prefs.dockNameSizeSp,
            showName = prefs.dockShowName,
            onClick = { onDockClick(it) },
            onLongClick = { item, position ->
                showDockMenu(item, position)
                true
            },
        )
        dockAdapter = adapter
        dockList.adapter = adapter
        adapter.submit(items)
    }

    /**
     * Compares against the normalized mode, so "custom" counts as "single".
     */
    private fun isWallpaperMode(mode: String): Boolean = wallpaperMode() == mode

    /**
     * Brings the wallpaper in line with Prefs. It stops the slideshow or video when its mode is
     * not active and skips decoding when the fingerprint of inputs and screen size is unchanged.
     * Otherwise it builds a bitmap for the mode, falling back to the built-in dusk image, and
     * hands it to both the wallpaper view and the dock background.
     */
    private fun applyWallpaper() {
        // Bumping the token makes any slide still decoding in the background discard its result.
        slideToken++
        wallpaperView.dim = prefs.wallpaperDim
        val mode = wallpaperMode()
        // Leaving slideshow mode must stop the timer, or slideshowTask would keep checking.
        if (mode != "slideshow") stopSlideshow()
        if (mode == "video") {
            applyVideoWallpaper()
        } else {
            stopVideo()
        }
        wallpaperView.visibility = if (mode == "video") View.GONE else View.VISIBLE
        val dm = resources.displayMetrics
        // Floors of 640 by 360 keep decode and bitmap sizes nonzero on very small or unmeasured
        // displays.
        val w = maxOf(640, dm.widthPixels)
        val h = maxOf(360, dm.heightPixels)
        // Screen size is part of the fingerprint, so a rotation that swaps width and height forces
        // a fresh decode.
        val key = listOf(mode, prefs.wallpaperUri, prefs.slideshowUris, prefs.videoUri, w, h).joinToString("|")
        // On a fingerprint match, a slideshow that was stopped (for example by onPause) is
        // restarted without decoding again.
        if (key == lastWallpaperKey && wallpaperBitmap != null) {
            if (mode == "slideshow" && !slideshowRunning) startSlideshow()
            return
        }
        // In video mode a dusk bitmap is still made because the dock background needs one, even
        // though the wallpaper view is hidden.
        val bitmap: Bitmap = when (mode) {
            "single" -> decodeUri(prefs.wallpaperUri, w, h) ?: builtIn("dusk", w, h)
            "slideshow" -> {
                // A rebuilt slideshow starts again from the first image.
                slideshowIndex = 0
                prefs.slideshowUriList.firstOrNull()?.let { decodeUri(it, w, h) } ?: builtIn("dusk", w, h)
            }
            "system" -> {
                val d = runCatching { WallpaperManager.getInstance(this).drawable }.getOrNull()
                drawableToBitmap(d, w, h) ?: builtIn("dusk", w, h)
            }
            "color" -> solidBitmap(w, h, Color.parseColor("#1B2430"))
            "video" -> builtIn("dusk", w, h)
            else -> builtIn(mode, w, h)
        }
        // The bitmap and fingerprint are stored together, so the next call can reuse this result.
        wallpaperBitmap = bitmap
        wallpaperView.setImageBitmap(bitmap)
        dockBg.setWallpaper(bitmap)
        lastWallpaperKey = key
        // The timer starts only after the first slide is shown; the next image appears one
        // interval later.
        if (mode == "slideshow") startSlideshow()
    }

    /**
     * A slideshow with fewer than two images never schedules the timer.
     */
    private fun startSlideshow() {
        // With zero or one image the running flag stays false, so a later applyWallpaper call
        // checks again.
        if (prefs.slideshowUriList.size < 2) return
        slideshowRunning = true
        slideshowHandler.removeCallbacks(slideshowTask)
        slideshowHandler.postDelayed(slideshowTask, prefs.slideshowInterval.coerceAtLeast(8) * 1000L)
    }

    /**
     * Clears the running flag first so a task already dequeued will not reschedule itself.
     */
    private fun stopSlideshow() {
        slideshowRunning = false
        slideshowHandler.removeCallbacks(slideshowTask)
    }

    /**
     * Advances to the next image and decodes it on a new thread so the main thread does not stall
     * on large files. Results are applied on the UI thread only if the activity is alive and no
     * newer request has taken the token; stale or unused bitmaps are recycled.
     */
    private fun showNextSlide() {
        val uris = prefs.slideshowUriList
        if (uris.isEmpty()) return
        // With 3 images and the index at 2, the next index is (2 + 1) % 3 = 0, so the show wraps
        // to the start.
        slideshowIndex = (slideshowIndex + 1) % uris.size
        val uri = uris[slideshowIndex]
        val dm = resources.displayMetrics
        val w = maxOf(640, dm.widthPixels)
        val h = maxOf(360, dm.heightPixels)
        // 异步加载新幻灯片（避免卡顿）
        val myToken = ++slideToken
        // One thread is started per slide; the token check below decides which result is shown.
        Thread {
            val bmp = decodeUri(uri, w, h)
            runOnUiThread {
                // A decode that finishes after the token moved on is recycled rather than shown.
                if (isFinishing || isDestroyed || myToken != slideToken) {
                    bmp?.recycle()
                    return@runOnUiThread
                }
                bmp ?: return@runOnUiThread
                wallpaperBitmap = bmp
                wallpaperView.setImageBitmap(bmp)
                dockBg.setWallpaper(bmp)
            }
        }.start()
    }

    /**
     * Starts or resumes the muted, looping video wallpaper. With the same URI already loaded it
     * restarts playback if paused, or leaves it alone if playing. A new URI is loaded and starts
     * from the prepared callback once its size is known.
     */
    private fun applyVideoWallpaper() {
        val uri = prefs.videoUri
        // With no video URI set, nothing is loaded.
        if (uri.isEmpty()) return
        videoView.visibility = View.VISIBLE
        // 同一个视频不要每次都重新设置 URI；没在播放就接着播。
        if (loadedVideoUri == uri && !videoView.isPlaying) {
            try {
                videoView.start()
            } catch (_: Exception) {
            }
            return
        }
        // Same URI and already playing: nothing to do.
        if (loadedVideoUri == uri) return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
            }
            // The URI is recorded before prepare finishes so a second call during loading does not
            // load the file again.
            videoView.setVideoURI(Uri.parse(uri))
            loadedVideoUri = uri
            // Looping and zero volume are set on the player; scaleVideo needs the real frame size,
            // which is only known here.
            videoView.setOnPreparedListener { mp ->
                mp.isLooping = true
                mp.setVolume(0f, 0f)
                scaleVideo(mp.videoWidth, mp.videoHeight)
                // prepare 回调可能在切走页面后才到，此时不要应用播放。
                if (!isFinishing && !isDestroyed && loadedVideoUri == uri && isWallpaperMode("video")) {
                    try {
                        videoView.start()
                    } catch (_: Exception) {
                    }
                }
            }
            // Returning true marks the error as handled, so VideoView does not show its own error
            // dialog.
            videoView.setOnErrorListener { _, _, _ -> true }
        } catch (_: Exception) {
        }
    }

    /**
     * 用最小缩放把宽高都覆盖屏幕，并居中 —— 画面不变形，超出部分裁掉。
     */
    private fun scaleVideo(vw: Int, vh: Int) {
        // A zero frame size would divide by zero, so no layout change is made.
        if (vw <= 0 || vh <= 0) return
        val dm = resources.displayMetrics
        val screenW = dm.widthPixels
        val screenH = dm.heightPixels
        // The larger ratio covers both dimensions. On a 1920x1080 screen, a 640x640 video gives
        // max(3.0, 1.69) = 3.0, making it 1920x1920, centered, with the top and bottom cropped.
        val scale = maxOf(screenW.toFloat() / vw, screenH.toFloat() / vh)
        val lp = videoView.layoutParams as FrameLayout.LayoutParams
        lp.width = (vw * scale).toInt()
        lp.height = (vh * scale).toInt()
        lp.gravity = Gravity.CENTER
        videoView.layoutParams = lp
    }

    /**
     * Clearing loadedVideoUri means returning to video mode loads the file again instead of trying
     * to resume it.
     */
    private fun stopVideo() {
        // Playback is stopped only when the view is visible; the view is hidden either way.
        loadedVideoUri = null
        if (videoView.visibility == View.VISIBLE) {
            try {
                videoView.stopPlayback()
            } catch (_: Exception) {
            }
        }
        videoView.visibility = View.GONE
    }

    /**
     * Maps a built-in wallpaper name to its drawable, with unknown names falling back to dusk. If
     * the drawable cannot be rendered, a solid bitmap is returned, so this never returns null.
     */
    private fun builtIn(name: String, w: Int, h: Int): Bitmap {
        val res = when (name) {
            "ocean" -> R.drawable.wallpaper_ocean
            "forest" -> R.drawable.wallpaper_forest
            else -> R.drawable.wallpaper_dusk
        }
        return drawableToBitmap(ContextCompat.getDrawable(this, res), w, h)
            ?: solidBitmap(w, h, Color.parseColor("#28323F"))
    }

    /**
     * Draws a drawable stretched to exactly w by h, ignoring its aspect ratio. It returns null for
     * a null drawable or if creating or drawing the bitmap throws, and callers fall back to a
     * built-in image.
     */
    private fun drawableToBitmap(d: android.graphics.drawable.Drawable?, w: Int, h: Int): Bitmap? {
        d ?: return null
        return try {
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            d.setBounds(0, 0, w, h)
            d.draw(canvas)
            bmp
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Decodes an image URI with a longest side of at most twice the larger screen side. A
     * power-of-two sample size is picked from the bounds pass, then any remaining overshoot is
     * scaled down exactly. For a 1920x1080 screen the limit is 3840; an 8000x6000 image gets
     * sample 2 (8000/4 = 2000 is below the limit), decodes near 4000x3000, then scales by 0.96 to
     * 3840x2880. Any failure returns null.
     */
    private fun decodeUri(uri: String, w: Int, h: Int): Bitmap? {
        if (uri.isEmpty()) return null
        return try {
            val u = Uri.parse(uri)
            // Twice the screen size leaves room so cropping or scaling on screen does not look
            // soft.
            val maxSide = maxOf(w, h) * 2
            var sample = 1
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The first pass reads only the size. The stream is opened twice because the first
            // pass consumes it.
            contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            val longSide = maxOf(bounds.outWidth, bounds.outHeight)
            if (longSide > 0) {
                // The loop stops before the sampled long side would drop below maxSide, so
                // downsampling never goes below the target.
                while (longSide / (sample * 2) >= maxSide) sample *= 2
            }
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            val decoded = contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
            // Images already within the limit are returned as decoded.
            if (decoded.width <= maxSide && decoded.height <= maxSide) decoded
            else {
                // The smaller ratio keeps the aspect ratio and brings the longer side down to
                // maxSide.
                val ratio = minOf(maxSide.toFloat() / decoded.width, maxSide.toFloat() / decoded.height)
                val sw = maxOf(1, (decoded.width * ratio).toInt())
                val sh = maxOf(1, (decoded.height * ratio).toInt())
                val scaled = Bitmap.createScaledBitmap(decoded, sw, sh, true)
                // createScaledBitmap may return the same object; only a distinct original is
                // recycled.
                if (scaled != decoded) decoded.recycle()
                scaled
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun solidBitmap(w: Int, h: Int, color: Int): Bitmap =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    // --- 前端显示 ---
    private fun applyClock() {
        // The clock is hidden when it is turned off or its position is "hidden"; its layout is
        // still updated in both cases.
        val pos = prefs.clockPos
        clock.visibility = if (prefs.clockShow && pos != "hidden") View.VISIBLE else View.GONE
        clock.applyPrefs(prefs)
        // Unknown positions default to top-right.
        val lp = clock.layoutParams as FrameLayout.LayoutParams
        lp.gravity = when (pos) {
            "top_left" -> Gravity.TOP or Gravity.START
            "top_center" -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
            else -> Gravity.TOP or Gravity.END
        }
        // 动作条贴边时把时间挪到空的上方，避免叠在动作条下面
        if (prefs.dockSide == "right" && pos == "top_right") {
            lp.gravity = Gravity.TOP or Gravity.START
        } else if (prefs.dockSide == "left" && pos == "top_left") {
            lp.gravity = Gravity.TOP or Gravity.END
        }
        // The margins are in dp, so spacing is the same across screen densities.
        lp.setMargins(dp(26), dp(19), dp(26), dp(12))
        clock.layoutParams = lp
    }

    /**
     * Copies dock appearance settings to the background view and gives it the current wallpaper,
     * which it uses when drawing its background.
     */
    private fun applyDockStyle() {
        dockBg.style = prefs.dockStyle
        dockBg.tone = prefs.dockTone
        dockBg.blurRadius = prefs.dockBlur
        dockBg.overlayAlpha = prefs.dockAlpha
        dockBg.cornerRadiusDp = prefs.dockCornerDp
        dockBg.setWallpaper(wallpaperBitmap)
    }

    /**
     * Full-style docks use 86% of the icon size with a floor of 30 dp; for example 56 becomes 48.
     * Other styles use the stored size as is.
     */
    private fun dockIconDp(): Int {
        // Full 模式图标稍收
        return if (prefs.dockStyle == "full")
            (prefs.iconSizeDp * 0.86f).toInt().coerceAtLeast(30)
        else prefs.iconSizeDp
    }

    /** App 网格图标用：固定值直接用；自适应则按屏幕大小推算。 */
    private fun effectiveAppIconDp(): Int {
        // The auto flag picks a screen-based size; otherwise the stored size is used.
        return if (prefs.appIconAuto) autoAppIconDp() else prefs.appIconSizeDp
    }

    /**
     * Scales a 56 dp base by the square root of the smaller screen side over 600 dp, then clamps
     * to 36..96. A 360 dp side gives sqrt(0.6) = 0.775, so 43 dp; an 800 dp side gives 1.155, so
     * 64 dp.
     */
    private fun autoAppIconDp(): Int {
        val dm = resources.displayMetrics
        val minSide = minOf(dm.widthPixels, dm.heightPixels) / dm.density
        // The square root makes the icon grow more slowly than the screen does.
        val scale = sqrt((minSide / 600f).toDouble()).toFloat()
        return (56f * scale).toInt().coerceIn(36, 96)
    }

    /**
     * Sizes and places the dock on its edge. Thickness comes from the icon size plus padding, or
     * from the user's width but never less than icon + 10 dp. Full style spans the whole edge with
     * no margins; other styles are centered and wrap content with a 16 dp margin. The inner views,
     * list orientation and drag directions are then switched to match.
     */
    private fun applyDockSide() {
        val side = prefs.dockSide
        val vertical = side != "bottom"
        val full = prefs.dockStyle == "full"
        val lp = dockContainer.layoutParams as FrameLayout.LayoutParams
        // 厚度：默认按图标大小估算
        val autoDp = dockIconDp() + if (full) 22 else 24
        // 用户可调粗细 >0 时取两者较大，保证符号不撑破厚度；0 = 自动
        val userDp = prefs.dockWidthDp
        // With 48 dp icons, auto gives 48 + 22 = 70 dp in full style; a user width of 40 becomes
        // max(40, 58) = 58 dp, and a width of 0 means auto.
        val thickDp = if (userDp > 0) maxOf(userDp, dockIconDp() + 10) else autoDp
        val thickness = dp(thickDp)
        // Any value other than right or bottom is placed on the left.
        when (side) {
            "right" -> {
                lp.gravity = if (full) Gravity.TOP or Gravity.END else Gravity.CENTER_VERTICAL or Gravity.END
                lp.width = thickness
                lp.height = if (full) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            }
            "bottom" -> {
                lp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                lp.width = if (full) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
                lp.height = thickness
            }
            else -> {  // LEFT 默认
                lp.gravity = if (full) Gravity.TOP or Gravity.START else Gravity.CENTER_VERTICAL or Gravity.START
                lp.width = thickness
                lp.height = if (full) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
        // Full style sits flush with the screen edge.
        if (full) lp.setMargins(0, 0, 0, 0)
        else lp.setMargins(dp(16), dp(16), dp(16), dp(16))
        dockContainer.layoutParams = lp

        // 列表方向
        dockInner.orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        // 把 bg/inner/list 的尺寸切成和 orientation 配套
        val bgLp = dockBg.layoutParams as FrameLayout.LayoutParams
        val innerLp = dockInner.layoutParams as FrameLayout.LayoutParams
        val listLp = dockList.layoutParams as LinearLayout.LayoutParams
        // In a vertical dock the list fills the width and wraps its height; a horizontal dock does
        // the reverse. Only full style stretches the background along the dock's length.
        if (vertical) {
            bgLp.width = FrameLayout.LayoutParams.MATCH_PARENT
            bgLp.height = if (full) FrameLayout.LayoutParams.MATCH_PARENT else FrameLayout.LayoutParams.WRAP_CONTENT
            innerLp.width = FrameLayout.LayoutParams.MATCH_PARENT
            innerLp.height = if (full) FrameLayout.LayoutParams.MATCH_PARENT else FrameLayout.LayoutParams.WRAP_CONTENT
            listLp.width = LinearLayout.LayoutParams.MATCH_PARENT
            listLp.height = LinearLayout.LayoutParams.WRAP_CONTENT
            listLp.gravity = Gravity.CENTER_HORIZONTAL
            dockBg.setPadding(dp(6), dp(6), dp(6), dp(6))
            dockInner.gravity = Gravity.CENTER
        } else {
            bgLp.width = if (full) FrameLayout.LayoutParams.MATCH_PARENT else FrameLayout.LayoutParams.WRAP_CONTENT
            bgLp.height = FrameLayout.LayoutParams.MATCH_PARENT
            innerLp.width = if (full) FrameLayout.LayoutParams.MATCH_PARENT else FrameLayout.LayoutParams.WRAP_CONTENT
            innerLp.height = FrameLayout.LayoutParams.MATCH_PARENT
            dockBg.setPadding(dp(16), dp(6), dp(16), dp(6))
            dockInner.gravity = Gravity.CENTER
            listLp.width = LinearLayout.LayoutParams.WRAP_CONTENT
            listLp.height = LinearLayout.LayoutParams.MATCH_PARENT
            listLp.gravity = Gravity.CENTER
        }
        dockBg.layoutParams = bgLp
        dockInner.layoutParams = innerLp
        dockList.layoutParams = listLp
        // A new layout manager is needed because orientation is fixed when it is created here.
        dockList.layoutManager = LinearLayoutManager(
            this,
            if (vertical) LinearLayoutManager.VERTICAL else LinearLayoutManager.HORIZONTAL,
            false,
        )
        // 拖拽方向也要换
        setupDragHelper(vertical)
    }

    /**
     * Replaces the drag helper so drags follow the list's axis; the old helper is detached first
     * so two helpers never handle the same list.
     */
    private fun setupDragHelper(vertical: Boolean) {
        touchHelper?.attachToRecyclerView(null)
        val dirs = if (vertical) ItemTouchHelper.UP or ItemTouchHelper.DOWN
        else ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        // The drag callback gets this activity along with the allowed directions.
        val cb = DockDragCallback(dirs, this)
        touchHelper = ItemTouchHelper(cb).apply { attachToRecyclerView(dockList) }
    }

    /**
     * Pushes the current apps, grid size and icon settings to the pager. If the page last viewed
     * no longer exists, for example index 2 after the pages drop from 3 to 2, the pager goes back
     * to page 0.
     */
    private fun refreshAppsPager() {
        val (cols, rows) = resolveGrid()
        val appIconPx = dp(effectiveAppIconDp())
        appsPager?.submit(this, apps, cols, rows, prefs.appShowName, appIconPx, prefs.appNameSizeSp)
        // With no pager adapter the count defaults to 1, so only an index above 0 resets.
        if (appsPagerPage >= (appsPager?.pageCount() ?: 1)) {
            appsPagerPage = 0
            appsRecycler.scrollToPosition(0)
            swipeHost.allowSwipeRight = true
        }
    }

    /**
     * Returns columns and rows for the app pages: fixed presets, stored custom values, or in auto
     * mode a fit to the screen in dp with 90 dp cells, 40 dp for names and 14 dp gaps. Auto
     * results are clamped to 3..8 columns and 3..6 rows.
     */
    private fun resolveGrid(): Pair<Int, Int> = when (prefs.appGrid) {
        "auto" -> {
            // 根据屏幕分辨率自动算 cols × rows
            val dm = resources.displayMetrics
            val density = dm.density
            val availWidth = (dm.widthPixels / density).toInt()
            val availHeight = (dm.heightPixels / density).toInt()
            val icon = 90
            val nameH = 40
            val pad = 14
            // Adding one gap to the width accounts for having one fewer gap than cells. At 1280
            // dp, 1294 / 104 = 12, clamped to 8; at 600 dp, 614 / 104 = 5.
            val cols = ((availWidth + pad) / (icon + pad)).coerceIn(3, 8)
            // At 720 dp tall, 734 / 144 = 5 rows; at 360 dp, 374 / 144 = 2, raised to the minimum
            // of 3.
            val rows = ((availHeight + pad) / (icon + nameH + pad)).coerceIn(3, 6)
            cols to rows
        }
        "4x3" -> 4 to 3
        "5x3" -> 5 to 3
        "6x3" -> 6 to 3
        else -> prefs.appGridColumns to prefs.appGridRows
    }

    // --- 操作 ---
    private fun onDockClick(item: DockItem) {
        // An app item is launched and handling stops; action handling below runs only for non-app
        // items.
        item.app?.let { launchApp(it); return }
        // Built-in actions are handled here; any other action id is passed to launchExternal.
        item.actionId?.let { id ->
            when (id) {
                "settings" -> startActivity(Intent(this, SettingsActivity::class.java))
                "all_apps" -> showAppsPage()
                "media_toggle" -> mediaKeys.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                "media_next" -> mediaKeys.press(KeyEvent.KEYCODE_MEDIA_NEXT)
                "media_prev" -> mediaKeys.press(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
                else -> launchExternal(id)
            }
        }
    }

    /**
     * Icon target set by pickIcon and read once in onActivityResult; chooseSource clears it when
     * no picker can be opened.
     */
    private var pendingIconKey: String? = null

    /**
     * Long-press menu for a dock item. Menu positions map to actions by index. Remove and the
     * other edits go through the adapter and are then saved with persistDock.
     */
    private fun showDockMenu(item: DockItem, position: Int) {
        // A negative position means the item is no longer bound to a place in the list.
        if (position < 0) return
        val items = arrayOf<CharSequence>(
            getString(R.string.dock_replace),
            getString(R.string.dock_remove),
            getString(R.string.dock_change_icon),
            getString(R.string.dock_reset_icon),
            getString(R.string.dock_add_app),
            getString(R.string.dock_menu_settings),
            getString(R.string.dock_drag),
        )
        AlertDialog.Builder(this)
            .setTitle(item.label)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> openDrawer(DRAWER_REPLACE, position)
                    1 -> {
                        dockAdapter?.removeAt(position)
                        persistDock()
                        toast(R.string.dock_removed)
                    }
                    2 -> {
                        pickIcon(item.key)
                    }
                    3 -> {
                        IconStore.clear(this, item.key)
                        toast(R.string.icon_reset)
                        reloadApps()
                    }
                    4 -> openDrawer(DRAWER_ADD)
                    5 -> startActivity(Intent(this, SettingsActivity::class.java))
                    // Starting a drag needs a view holder for this position; if the row is not on
                    // screen nothing happens.
                    6 -> dockList.findViewHolderForAdapterPosition(position)
                        ?.let { touchHelper?.startDrag(it) }
                }
            }
            .show()
    }

    // --- 自定义图标 ---
    private fun showActionIconMenu(key: String) {
        // Menu for changing or resetting a pager action tile's icon. A reset only refreshes the
        // pager because the tiles live there.
        val items = arrayOf<CharSequence>(
            getString(R.string.dock_change_icon),
            getString(R.string.dock_reset_icon),
        )
        AlertDialog.Builder(this)
            .setTitle(if (key == "action:restore") R.string.tile_restore_desktop else R.string.action_settings)
            .setItems(items) { _, which ->
                if (which == 0) {
                    pickIcon(key)
                } else {
                    IconStore.clear(this, key)
                    toast(R.string.icon_reset)
                    // Only the pager is rebuilt, since the dock is not affected.
                    refreshAppsPager()
                }
            }
            .show()
    }

    /** 选取图标：可选内置文件浏览器或系统文件管理器。 */
    private fun pickIcon(key: String) {
        // The key must be set before the picker opens, because the result handler reads it to know
        // which icon to save.
        pendingIconKey = key
        chooseSource(REQUEST_PICK_ICON, "image/*")
    }

    /**
     * Asks whether to use the built-in file browser or the system document picker, then starts it
     * for a result under the given request code. Both paths return through onActivityResult, with
     * URIs read by resultUris.
     */
    private fun chooseSource(requestCode: Int, mime: String, multiple: Boolean = false) {
        val options = arrayOf<CharSequence>(
            getString(R.string.file_source_builtin),
            getString(R.string.file_source_system),
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.file_source_title)
            .setItems(options) { _, which ->
                val intent = if (which == 0) {
                    // The built-in browser's intent takes the MIME type and the multiple-selection
                    // flag.
                    FileBrowserActivity.intent(this, mime, multiple)
                } else {
                    // OPENABLE limits the system picker to documents that can be opened as
                    // streams, which decodeUri needs.
                    Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = mime
                        if (multiple) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        // The persistable grant flag allows takePersistableUriPermission to
                        // succeed on the returned URI.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    }
                }
                try {
                    startActivityForResult(intent, requestCode)
                } catch (_: Exception) {
                    // If no picker can start, the pending icon key is cleared so a later result
                    // cannot be saved under it.
                    pendingIconKey = null
                    toast(R.string.no_app_for_action)
                }
            }
            .show()
    }

    /**
     * Appends to the dock as currently shown and saves the result; with no dock adapter yet, the
     * call is ignored.
     */
    private fun addDockItem(item: DockItem) {
        val current = dockAdapter?.snapshot() ?: return
        val updated = current.toMutableList().apply { add(item) }
        dockAdapter?.submit(updated)
        persistDock()
    }

    /**
     * Overwrites one dock slot; negative or out-of-range positions are ignored so a stale position
     * cannot throw.
     */
    private fun replaceDockItem(position: Int, item: DockItem) {
        if (position < 0) return
        val current = dockAdapter?.snapshot() ?: return
        val list = current.toMutableList()
        if (position !in list.indices) return
        list[position] = item
        dockAdapter?.submit(list)
        persistDock()
    }

    /**
     * Saves the keys of the dock as shown, in order, and marks the dock initialized so reloadApps
     * will not bring back the defaults after the user empties it.
     */
    internal fun persistDock() {
        // 用户操作后严格使用用户意图（含清空），不再回退默认
        prefs.saveDockItems(dockAdapter?.snapshot()?.map(DockItem::key).orEmpty())
        prefs.dockInitialized = true
    }

    /**
     * The drawer is closed only after a successful start, so a failed launch leaves it open with
     * an error toast.
     */
    private fun launchApp(app: AppInfo) {
        try {
            startActivity(app.launchIntent())
            closeDrawer()
        } catch (_: Exception) {
            toast(R.string.launch_failed)
        }
    }

    /**
     * Starts the external intent for an action id only if some activity can handle it; unknown ids
     * produce no intent and are ignored without a message.
     */
    private fun launchExternal(actionId: String) {
        val intent = QuickActions.externalIntent(actionId) ?: return
        try {
            // Checking for a handler first turns a missing app into a toast instead of an
            // exception.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else {
                toast(R.string.no_app_for_action)
            }
        } catch (_: Exception) {
            toast(R.string.no_app_for_action)
        }
    }

    /**
     * Opens the drawer in the given mode, showing the matching hint and a cleared search so the
     * full list shows, scrolled to the top. replacePosition only matters in replace mode.
     */
    private fun openDrawer(mode: Int = DRAWER_NORMAL, position: Int = -1) {
        drawerMode = mode
        replacePosition = position
        drawerHint.setText(
            when (mode) {
                DRAWER_ADD -> R.string.drawer_hint_add
                DRAWER_REPLACE -> R.string.drawer_hint_replace
                else -> R.string.drawer_hint_normal
            },
        )
        // Clearing the text fires the filter observer; the explicit filter call makes sure the
        // adapter shows the full list either way.
        drawerSearch.setText("")
        appAdapter?.filter("")
        drawerPanel.visibility = View.VISIBLE
        drawerRecycler.scrollToPosition(0)
    }

    /**
     * Hides the drawer and resets the mode so the next tap in a reopened drawer launches by
     * default.
     */
    private fun closeDrawer() {
        drawerPanel.visibility = View.GONE
        drawerMode = DRAWER_NORMAL
        replacePosition = -1
    }

    /**
     * Menu positions 0..2 select built-in wallpapers by matching the builtIn array; position 3
     * opens a file picker, and the image arrives in onActivityResult.
     */
    private fun showWallpaperPicker() {
        val items = arrayOf<CharSequence>(
            getString(R.string.wallpaper_dusk),
            getString(R.string.wallpaper_ocean),
            getString(R.string.wallpaper_forest),
            getString(R.string.wallpaper_local),
        )
        // Kept in the same order as items so which indexes both arrays.
        val builtIn = arrayOf("dusk", "ocean", "forest", "local")
        AlertDialog.Builder(this)
            .setTitle(R.string.wallpaper_title)
            .setItems(items) { _, which ->
                if (which == 3) {
                    chooseSource(REQUEST_PICK_WALLPAPER, "image/*")
                } else {
                    prefs.wallpaper = builtIn[which]
                    lastWallpaperKey = ""
                    applyWallpaper()
                }
            }
            .show()
    }

    /**
     * Tells the user if the app is already the default home; otherwise asks the system to make it
     * the default and reports if no request could be started.
     */
    private fun setDefaultLauncher() {
        if (HomeHelper.isDefaultHome(this)) {
            toast(R.string.home_already_default)
            return
        }
        // A false return means no request could be started.
        if (!HomeHelper.requestDefaultHome(this)) {
            toast(R.string.home_request_failed)
        }
    }

    /**
     * 放回系统原桌面：切到另一个已安装的 Home；打不开就退到系统 Home 设置页。
     * 不清除默认设置。
     */
    private fun restoreSystemDesktop() {
        // Switches to another home app; the default-home setting is left as it is.
        restoreOriginalDesktop()
    }

    /** 切回系统原桌面；没有另一个 Home 时只提示。 */
    private fun restoreOriginalDesktop() {
        // With no other home app installed there is nothing to switch to, so only a notice is
        // shown.
        if (HomeHelper.otherHomeApps(this).isEmpty()) {
            toast(R.string.home_no_other)
            return
        }
        if (HomeHelper.openOtherHome(this)) {
            toast(R.string.home_switched)
        } else if (!HomeHelper.openHomeSettings(this)) {
            toast(R.string.no_app_for_action)
        }
    }

    /**
     * Converts dp to pixels, truncating: 24 dp at density 2.625 is 63 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    private fun toast(messageRes: Int) = Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show()
    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /**
     * Drawer modes, request codes, onboarding step numbers and timing values used across the
     * activity. Request codes must not clash with each other or with the one handled first in
     * onActivityResult.
     */
    companion object {
        private const val DRAWER_NORMAL = 0
        private const val DRAWER_ADD = 1
        private const val DRAWER_REPLACE = 2
        private const val REQUEST_PICK_WALLPAPER = 1001
        private const val REQUEST_PICK_ICON = 1002
        private const val REQUEST_ONBOARD_MEDIA = 1003

        // The step numbers are also the order of the onboarding dialogs and must stay within the
        // 0..4 range scanned by startOnboardingIfNeeded.
        private const val STEP_OVERLAY = 0
        private const val STEP_MEDIA = 1
        private const val STEP_LISTENER = 2
        private const val STEP_ACCESS = 3
        private const val STEP_HOME = 4

        // Timing for the screen-on restore: screen off for at least 6000 ms, a 1200 ms delay
        // before bringing home forward, and a second pass of window flags 700 ms later.
        private const val RESTORE_DELAY_MS = 1200L
        private const val FULLSCREEN_REAPPLY_MS = 700L
        private const val MIN_DARK_MS = 6000L

        /**
         * Collects result URIs from three places in order of preference: a Uri list under
         * "extra_result_uris", then clip data items, then the single data URI. If the list extra is
         * present and non-empty, the other two are not read.
         */
        internal fun resultUris(data: Intent): List<Uri> {
            val built = data.getParcelableArrayListExtra<Uri>("extra_result_uris")
            if (!built.isNullOrEmpty()) return built
            val uris = mutableListOf<Uri>()
            data.clipData?.let { clip ->
                for (i in 0 until clip.itemCount) {
                    clip.getItemAt(i).uri?.let(uris::add)
                }
            }
            data.data?.let(uris::add)
            return uris
        }

        /**
         * Keeps read access to a picked document across restarts so the stored wallpaper URI can
         * still be opened later; a URI that cannot be persisted is silently left as it is.
         */
        internal fun takeUriPermission(context: Context, uri: Uri) {
            try {
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: Exception) {
            }
        }
    }
}
