/*
 * Starts MainActivity under Robolectric from a HOME intent on an 800 by 480 dp landscape
 * configuration, can walk on to another screen, then draws the shown activity to a PNG and prints
 * its visible text. start() installs the sample apps and builds the activity. It calls settle()
 * after each step so posted work runs before anything is read. follow() works the desktop menu
 * through menuPick() and then builds the activity the menu started, because Robolectric only
 * records that start. shot() and texts() both work from the window's decor view.
 */
package com.cytavia.launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Starts the launcher in Robolectric as the phone does: the HOME intent to MainActivity, with a
 * few apps installed. -Dscreen=apps|settings|files opens the other screens the way a user gets
 * there. It saves a PNG of the window under target/ and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val screen = System.getProperty("screen", "home")
        val app = RuntimeEnvironment.getApplication()
        Phone.installApps(app)
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // The apps screen is reached through the start intent's page extra rather than a swipe;
        // settings and files are reached through the menu in follow().
        if (screen == "apps") home.putExtra(Prefs.EXTRA_PAGE, Prefs.PAGE_APPS)
        val main = Robolectric.buildActivity(MainActivity::class.java, home).setup().get()
        settle()
        val shown: Activity = when (screen) {
            // Long-press on the empty home opens the desktop menu; its first entry is Settings.
            "settings" -> follow(main) { menuPick(0) }
            // Desktop menu, wallpaper, local image, built-in browser.
            "files" -> follow(main) { menuPick(1); menuPick(3); menuPick(0) }
            else -> main
        }
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { println("dialog: " + it.findViewById<TextView>(android.R.id.message)?.text) }
        val out = File("target/screen-$screen.png").absoluteFile
        out.parentFile.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        out.outputStream().use { shot(shown).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $out")
        if (shown is MainActivity) {
            val dock = shown.findViewById<ViewGroup>(R.id.dock_recycler)
            // Only the dock rows the RecyclerView has attached are listed.
            println("dock: " + (0 until dock.childCount).map { dock.getChildAt(it).findViewById<TextView>(R.id.dock_label).text })
            if (screen == "apps") println("apps page tiles: " + views(shown.findViewById(R.id.apps_recycler)).filter { it.id == R.id.app_label }.map { (it as TextView).text }.filter { it.isNotEmpty() })
        }
        println("on screen: " + texts(shown.window.decorView))
    }

    /**
     * Opens the desktop menu with a long-press on the home page, runs [steps] against its dialogs,
     * then builds and sets up the activity the last step started. It reuses the recorded Intent so
     * the extras reach that activity. The started intent must name a component, and that class
     * must be an Activity on this classpath, or the !! or the cast throws.
     */
    private fun follow(main: MainActivity, steps: () -> Unit): Activity {
        main.findViewById<View>(R.id.home_page).performLongClick()
        settle()
        steps()
        val next = shadowOf(main).nextStartedActivity
        val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, next).setup().get().also { settle() }
    }

    private fun menuPick(which: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // No row view is passed, and the item id given is the position itself.
        dialog.listView.performItemClick(null, which, which.toLong())
        settle()
    }

    /**
     * Runs every task due on the main looper within the next two seconds of Robolectric's clock,
     * so posted and delayed UI work can finish.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun shot(activity: Activity): Bitmap {
        val decor = activity.window.decorView
        val dm = activity.resources.displayMetrics
        // The decor is measured and laid out at exactly the display size before drawing, for
        // example 800 by 480 pixels at mdpi.
        decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, dm.widthPixels, dm.heightPixels)
        return Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
    }

    /** The text of every visible TextView, in drawing order. */
    private fun texts(v: View): List<String> = when {
        // An invisible or gone view hides its whole subtree, so a hidden page adds no text.
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}

/** [root] and every view below it. */
fun views(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
