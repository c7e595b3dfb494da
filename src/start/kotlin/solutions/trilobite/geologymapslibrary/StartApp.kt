/*
 * Runs one launch from start to finish: the server starts, the activity is created, resumed and
 * made visible, the main looper is drained so posted work completes, and each screen is saved
 * before and after the Accept click.
 */
package solutions.trilobite.geologymapslibrary

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.io.File

import stubserver.MapsServer

/**
 * The start: launches the app in Robolectric (the host) as Android's launcher does, with the stub
 * maps server running, and leaves screenshots and text dumps of the launch screen and of the map
 * screen once Accept is tapped. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val out = File("target/start")

    @Test
    fun start() {
        MapsServer.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().visible().get()
        // Runs tasks queued on the main looper, so the saved screen includes their results.
        shadowOf(Looper.getMainLooper()).idle()
        save(activity, "1-launch")
        // If the disclaimer was accepted earlier, the map opens directly and there is no button,
        // so no click happens.
        activity.findViewById<View>(R.id.btnAccept)?.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        save(activity, "2-map")
        MapsServer.stop()
    }

    private fun save(activity: Activity, name: String) {
        out.mkdirs()
        val root = activity.window.decorView
        // The decor view must already have a width and height, because a bitmap cannot be 0 by 0.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(out, "$name.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val text = File(out, "$name.txt")
        text.writeText(dump(root, ""))
        println("START screenshot ${png.absolutePath}")
        println("START views ${text.absolutePath}")
    }

    private fun dump(view: View, indent: String): String {
        // Hidden and gone views are skipped together with all their children.
        if (view.visibility != View.VISIBLE) return ""
        // Views without an id, or whose id has no resource name, get an empty id.
        val id = if (view.id > 0) try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
        val label = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        // For example, a TextView with id txt and text Hi one level down gives the line '
        // TextView txt "Hi"'.
        var line = "$indent${view.javaClass.simpleName} $id$label\n"
        if (view is ViewGroup) for (i in 0 until view.childCount) line += dump(view.getChildAt(i), "$indent  ")
        return line
    }
}
