/*
 * Tests FileBrowserActivity, the in-app file picker, against files written into Robolectric's
 * external storage. fillStorage() prepares the folders, and browser() or a captured start intent
 * opens the picker. tap() and names() click and read the rows the list has laid out. Results are
 * read from the activity's result intent, and in the wallpaper case they are handed back to
 * MainActivity to check what Prefs stores.
 */
package com.cytavia.launcher

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FileBrowserTest {

    private val storage get() = Environment.getExternalStorageDirectory()

    /** Three images and a text file in Pictures, an empty folder beside it; access granted. */
    private fun fillStorage(grant: Boolean = true) {
        File(storage, "Pictures").mkdirs()
        // The names are written out of order, so the listing a, b, c later shows that the browser
        // sorts them.
        listOf("c.png", "a.jpg", "b.png").forEach { File(storage, "Pictures/$it").png(Color.RED) }
        File(storage, "Pictures/notes.txt").writeText("x")
        File(storage, "Empty").mkdirs()
        // With grant false no media permission is given, which the permission-flow test relies on.
        if (grant) shadowOf(app).grantPermissions(*Perms.mediaPermissions())
    }

    private fun FileBrowserActivity.names(): List<String> {
        // Idling first lets queued list updates bind before the rows are read; only rows the
        // RecyclerView has attached are seen.
        idle()
        val list = view<RecyclerView>(R.id.fb_list)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.file_name).text.toString() }
    }

    /**
     * Clicks the first attached row whose name matches exactly, then idles so the click takes
     * effect; first() throws if no such row is on screen.
     */
    private fun FileBrowserActivity.tap(name: String) {
        val list = view<RecyclerView>(R.id.fb_list)
        (0 until list.childCount).map(list::getChildAt).first { it.findViewById<TextView>(R.id.file_name).text == name }.performClick()
        idle()
    }

    private fun browser(mime: String = "image/*", multiple: Boolean = false) =
        Robolectric.buildActivity(FileBrowserActivity::class.java, FileBrowserActivity.intent(app, mime, multiple)).setup().get().also { idle() }

    @Test
    fun singlePickFromTheHomeScreenBecomesTheWallpaper() {
        fillStorage()
        val main = launchHome()
        // Same route as StartApp's files screen: a long-press on the desktop, then menu entries 1,
        // 3 and 0, which end at the built-in browser started for a result.
        main.view<View>(R.id.home_page).performLongClick()
        pick(1)
        pick(3)
        pick(0)
        val request = shadowOf(main).nextStartedActivityForResult
        // The browser is built from the recorded request intent, so it gets whatever mime type and
        // mode MainActivity asked for.
        val fb = Robolectric.buildActivity(FileBrowserActivity::class.java, request.intent).setup().get().also { idle() }
        fb.tap("Pictures")
        // notes.txt is filtered out, and the three images come back sorted by name.
        assertEquals(listOf("a.jpg", "b.png", "c.png"), fb.names())
        val rows = fb.view<RecyclerView>(R.id.fb_list)
        assertEquals(List(3) { Color.RED }, (0 until 3).map { rows.getChildAt(it).findViewById<ImageView>(R.id.file_thumb).shownColor() })
        // In single mode one tap sets the result straight away, with no Done step.
        fb.tap("b.png")
        val picked = shadowOf(fb).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(fb).resultCode)
        // Hands the picked intent back to MainActivity as if the browser had finished.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, picked)
        val prefs = Prefs.get(app)
        assertEquals(listOf("single", Uri.fromFile(File(storage, "Pictures/b.png")).toString()), listOf(prefs.wallpaper, prefs.wallpaperUri))
    }

    @Test
    fun multiplePickReturnsExactlyTheTickedFiles() {
        fillStorage()
        val fb = browser(multiple = true)
        fb.tap("Pictures")
        // Tapping b.png a second time unticks it, leaving a.jpg and c.png; the footer count of 2
        // confirms this.
        fb.tap("a.jpg"); fb.tap("c.png"); fb.tap("b.png"); fb.tap("b.png")
        assertEquals(app.getString(R.string.file_browser_selected, 2), fb.view<TextView>(R.id.fb_footer).text)
        fb.view<View>(R.id.fb_done).performClick()
        val uris = shadowOf(fb).resultIntent.getParcelableArrayListExtra<Uri>(FileBrowserActivity.EXTRA_RESULT_URIS)
        assertEquals(listOf("a.jpg", "c.png").map { Uri.fromFile(File(storage, "Pictures/$it")) }, uris)
    }

    @Test
    fun foldersFirstThenOnlyTheAskedTypeAndTheEdges() {
        fillStorage()
        File(storage, "clip.mp4").writeText("x")
        File(storage, "z.png").writeText("x")
        val fb = browser()
        assertEquals(listOf("Empty", "Pictures", "z.png"), fb.names())
        // Up is disabled at a storage root, and clicking it anyway leaves the listing unchanged.
        assertFalse("no way up from a root", fb.view<View>(R.id.fb_up).isEnabled)
        fb.view<View>(R.id.fb_up).performClick()
        assertEquals(listOf("Empty", "Pictures", "z.png"), fb.names())
        fb.tap("Empty")
        assertEquals(app.getString(R.string.file_browser_empty), fb.view<TextView>(R.id.fb_status).text)
        fb.view<View>(R.id.fb_up).performClick()
        idle()
        assertEquals(listOf("Empty", "Pictures", "clip.mp4"), browser("video/*").names())
    }

    @Test
    fun withoutAccessItAsksAndSaysWhenDenied() {
        fillStorage(grant = false)
        val fb = browser()
        assertEquals(app.getString(R.string.file_browser_no_permission), fb.view<TextView>(R.id.fb_status).text)
        fb.view<View>(R.id.fb_grant).performClick()
        val asked = shadowOf(fb).lastRequestedPermission
        assertEquals(Perms.mediaPermissions().toList(), asked.requestedPermissions.toList())
        // An all-denied result switches the status line to the denied message.
        fb.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(app.getString(R.string.file_browser_denied), fb.view<TextView>(R.id.fb_status).text)
        shadowOf(app).grantPermissions(*Perms.mediaPermissions())
        // IntArray is zero-filled and PERMISSION_GRANTED is 0, so this result reports every
        // permission as granted. The shadow grant above makes that true, and the root lists just
        // the two folders.
        fb.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        assertEquals(listOf("Empty", "Pictures"), fb.names())
    }

    @Test
    fun systemPickerResultIsHandedOn() {
        val fb = browser()
        // checkActivities(true) makes starting an intent with no matching activity fail, so the
        // browser shows its toast instead.
        shadowOf(app).checkActivities(true)
        fb.view<View>(R.id.fb_system).performClick()
        assertEquals(app.getString(R.string.no_app_for_action), ShadowToast.getTextOfLatestToast())
        shadowOf(app).checkActivities(false)
        fb.view<View>(R.id.fb_system).performClick()
        val request = shadowOf(fb).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val doc = Uri.parse("content://docs/image/1")
        // The document URI from the system picker becomes the browser's own result data,
        // unchanged.
        shadowOf(fb).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(doc))
        assertEquals(doc, shadowOf(fb).resultIntent.data)
    }
}
