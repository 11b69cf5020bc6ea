package com.cytavia.launcher

import android.accessibilityservice.AccessibilityService
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import kotlin.math.abs

/**
 * Foreground service holding the two floating windows: the media player and the shortcut button.
 * Both are drawn over other apps, styled and placed from Prefs, and re-read on
 * ACTION_OVERLAY_REFRESH; with both turned off the service stops itself.
 */
class FloatingOverlayService : Service() {

    private lateinit var prefs: Prefs
    private lateinit var wm: WindowManager
    private lateinit var mediaKeys: MediaKeyDispatcher
    private var player: View? = null
    private var button: ImageView? = null
    private var controller: MediaController? = null
    private var sessionsWatched = false

    /** Overlay settings changed, or the music listener (re)connected: both re-read everything. */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) = refresh()
    }

    private val sessionsListener = MediaSessionManager.OnActiveSessionsChangedListener { updateMedia() }

    private val controllerCallback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) = updateMedia()
        override fun onPlaybackStateChanged(state: PlaybackState?) = updateMedia()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs.get(this)
        wm = getSystemService(WindowManager::class.java)
        mediaKeys = MediaKeyDispatcher(this)
        val channel = NotificationChannel(CHANNEL, getString(R.string.overlay_channel_name), NotificationManager.IMPORTANCE_MIN)
        channel.description = getString(R.string.overlay_channel_desc)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        startForeground(NOTIFICATION_ID, Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_float_button)
            .setContentTitle(getString(R.string.overlay_channel_name))
            .build())
        val filter = IntentFilter(Prefs.ACTION_OVERLAY_REFRESH).apply { addAction(Prefs.ACTION_MEDIA_REFRESH) }
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        refresh()
        return START_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        watchSessions(false)
        player = remove(player)
        button = remove(button)
        super.onDestroy()
    }

    /** Brings both windows in line with Prefs. */
    private fun refresh() {
        if (!Settings.canDrawOverlays(this)) {
            toast(R.string.overlay_need_permission)
            stopSelf()
            return
        }
        if (!prefs.floatingPlayer && !prefs.floatingButton) {
            stopSelf()
            return
        }
        if (prefs.floatingPlayer) showPlayer() else player = remove(player)
        if (prefs.floatingButton) showButton() else button = remove(button)
        watchSessions(prefs.floatingPlayer)
        updateMedia()
    }

    private fun <T : View> remove(view: T?): T? {
        view?.let { runCatching { wm.removeView(it) } }
        return null
    }

    private fun windowParams(widthPx: Int, heightPx: Int, x: Int, y: Int, alphaPercent: Int) =
        WindowManager.LayoutParams(
            widthPx, heightPx,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            this.x = x
            this.y = y
            alpha = alphaPercent / 100f
        }

    /** Adds [view] or, when it is already shown, applies the new size, place and alpha. */
    private fun place(view: View, lp: WindowManager.LayoutParams, shown: Boolean): Boolean {
        return try {
            if (shown) wm.updateViewLayout(view, lp) else wm.addView(view, lp)
            true
        } catch (_: Exception) {
            toast(R.string.overlay_add_failed)
            false
        }
    }

    private fun showPlayer() {
        val view = player ?: LayoutInflater.from(this).inflate(R.layout.overlay_player, null)
        val w = dp(prefs.playerWidthDp)
        // -1 means not placed yet: the player starts centred at the top.
        val x = prefs.playerX.takeIf { it != -1 } ?: ((resources.displayMetrics.widthPixels - w) / 2)
        val lp = windowParams(w, dp(prefs.playerHeightDp), x, prefs.playerY.takeIf { it != -1 } ?: dp(24), prefs.playerAlpha)
        if (!place(view, lp, player != null)) return
        if (player == null) {
            view.findViewById<View>(R.id.overlay_prev).setOnClickListener { mediaKeys.press(KeyEvent.KEYCODE_MEDIA_PREVIOUS) }
            view.findViewById<View>(R.id.overlay_toggle).setOnClickListener { mediaKeys.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) }
            view.findViewById<View>(R.id.overlay_next).setOnClickListener { mediaKeys.press(KeyEvent.KEYCODE_MEDIA_NEXT) }
            view.findViewById<View>(R.id.overlay_plate).setOnTouchListener(dragger(view) { x, y -> prefs.playerX = x; prefs.playerY = y })
        }
        player = view
    }

    private fun showButton() {
        val view = button ?: ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        view.setImageDrawable(IconStore.load(this, IconStore.FLOATING_BUTTON_KEY) ?: getDrawable(R.drawable.ic_float_button))
        val size = dp(prefs.floatSizeDp)
        // Not placed yet, the button starts halfway down the right edge.
        val x = prefs.floatX.takeIf { it != -1 } ?: (resources.displayMetrics.widthPixels - size - dp(16))
        val lp = windowParams(size, size, x, prefs.floatY.takeIf { it != -1 } ?: (resources.displayMetrics.heightPixels / 2), prefs.floatAlpha)
        if (!place(view, lp, button != null)) return
        if (button == null) {
            view.setOnClickListener { run(prefs.floatShortAction) }
            view.setOnLongClickListener { run(prefs.floatLongAction); true }
            view.setOnTouchListener(dragger(view) { x, y -> prefs.floatX = x; prefs.floatY = y })
        }
        button = view
    }

    /**
     * Moves the window with the finger once it travels past the touch slop, and saves the place on
     * release. Short touches are left to the view, so clicks and long presses still work.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun dragger(window: View, save: (Int, Int) -> Unit): View.OnTouchListener {
        val slop = ViewConfiguration.get(this).scaledTouchSlop
        var downX = 0f; var downY = 0f; var startX = 0; var startY = 0; var dragging = false
        return View.OnTouchListener { v, e ->
            val lp = window.layoutParams as WindowManager.LayoutParams
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downX = e.rawX; downY = e.rawY; startX = lp.x; startY = lp.y; dragging = false }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - downX; val dy = e.rawY - downY
                    if (!dragging && (abs(dx) > slop || abs(dy) > slop)) {
                        dragging = true; v.cancelLongPress(); v.isPressed = false
                    }
                    if (dragging) {
                        lp.x = (startX + dx).toInt(); lp.y = (startY + dy).toInt()
                        runCatching { wm.updateViewLayout(window, lp) }
                    }
                }
                MotionEvent.ACTION_UP -> if (dragging) save(lp.x, lp.y)
            }
            dragging
        }
    }

    /** Runs one of [OverlayActions] for the floating button. */
    private fun run(action: String) {
        val global = when (action) {
            OverlayActions.BACK -> AccessibilityService.GLOBAL_ACTION_BACK
            OverlayActions.HOME -> AccessibilityService.GLOBAL_ACTION_HOME
            OverlayActions.RECENTS -> AccessibilityService.GLOBAL_ACTION_RECENTS
            else -> null
        }
        when {
            global != null -> if (!DockAccessibilityService.perform(global)) toast(R.string.overlay_need_accessibility)
            action == OverlayActions.APPS -> startActivity(Intent(this, MainActivity::class.java)
                .putExtra(Prefs.EXTRA_PAGE, Prefs.PAGE_APPS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            action == OverlayActions.SETTINGS -> startActivity(Intent(this, SettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            action == OverlayActions.PLAY_PAUSE -> mediaKeys.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }
    }

    private fun listener() = ComponentName(this, MusicListenerService::class.java)

    private fun watchSessions(on: Boolean) {
        if (on == sessionsWatched || (on && !Perms.notificationListener(this))) return
        val msm = getSystemService(MediaSessionManager::class.java)
        runCatching {
            if (on) msm.addOnActiveSessionsChangedListener(sessionsListener, listener())
            else msm.removeOnActiveSessionsChangedListener(sessionsListener)
            sessionsWatched = on
        }
    }

    /** Shows the active session's title and play state, or why there is none. */
    private fun updateMedia() {
        val view = player ?: return
        val title = view.findViewById<TextView>(R.id.overlay_title)
        val listening = Perms.notificationListener(this)
        val active = if (listening) {
            runCatching { getSystemService(MediaSessionManager::class.java).getActiveSessions(listener()).firstOrNull() }.getOrNull()
        } else null
        if (active?.sessionToken != controller?.sessionToken) {
            controller?.unregisterCallback(controllerCallback)
            controller = active
            active?.registerCallback(controllerCallback)
        }
        title.text = when {
            !listening -> getString(R.string.overlay_need_listener)
            active == null -> getString(R.string.overlay_no_music)
            else -> active.metadata?.getString(MediaMetadata.METADATA_KEY_TITLE) ?: getString(R.string.overlay_no_music)
        }
        val playing = active?.playbackState?.state == PlaybackState.STATE_PLAYING
        view.findViewById<ImageView>(R.id.overlay_toggle)
            .setImageResource(if (playing) R.drawable.ic_media_pause else R.drawable.ic_media_play)
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()

    companion object {
        private const val CHANNEL = "overlay"
        private const val NOTIFICATION_ID = 7302

        fun start(context: Context) {
            try {
                ContextCompat.startForegroundService(context, Intent(context, FloatingOverlayService::class.java))
            } catch (_: Exception) {
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, FloatingOverlayService::class.java))
        }
    }
}
