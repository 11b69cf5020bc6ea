package com.cytavia.launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

val app get() = RuntimeEnvironment.getApplication()

/** Prefs is a process-wide singleton: each launch starts it over, empty, on the test's application. */
fun freshPrefs(): Prefs {
    Prefs::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    app.getSharedPreferences(Prefs.FILE, 0).edit().clear().commit()
    return Prefs.get(app)
}

/** The launcher as the phone starts it, with the phone's apps installed and onboarding done. */
fun launchHome(setup: Prefs.() -> Unit = {}): MainActivity {
    Phone.installApps(app)
    freshPrefs().apply { onboardingDone = true }.apply(setup)
    return restartHome()
}

lateinit var homeController: ActivityController<MainActivity>

/** Starts MainActivity again over the stored settings, as after a reboot. */
fun restartHome(extra: Intent.() -> Unit = {}): MainActivity {
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).apply(extra)
    homeController = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    return homeController.get().also { idle() }
}

/** Follows the activity [from] started last, as the system would. */
fun <T : Activity> started(from: Activity, cls: Class<T>): T {
    val next = shadowOf(from).nextStartedActivity
    require(next.component?.className == cls.name) { "started $next" }
    return Robolectric.buildActivity(cls, next).setup().get().also { idle() }
}

fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/** Taps entry [which] of the open list dialog. */
fun pick(which: Int) {
    dialog().listView.performItemClick(null, which, which.toLong())
    idle()
}

fun <T : View> Activity.view(id: Int): T = findViewById(id)

/** The media keys pressed through AudioManager, as key codes. */
fun mediaKeys(): List<Int> = shadowOf(app.getSystemService(AudioManager::class.java)).dispatchedMediaKeyEvents
    .filter { it.action == KeyEvent.ACTION_DOWN }.map { it.keyCode }

/** The windows shown over other apps, such as the floating player and button. */
fun windows(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

fun File.png(color: Int, w: Int = 40, h: Int = 30): File = apply {
    parentFile?.mkdirs()
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** The colour at the middle of the picture that [this] shows. */
fun ImageView.shownColor(): Int = (drawable as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 2) }

fun MainActivity.wallpaperPixel(): Int = view<WallpaperView>(R.id.wallpaper).shownColor()
