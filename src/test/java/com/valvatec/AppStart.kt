/*
 * Runs as a test only to render the app's first screen. After any navigation it runs pending
 * main-looper work, then names the destination actually shown and lists visible non-blank texts
 * depth first. Finally it draws the window's decor view into a bitmap saved as PNG. A name that is
 * not an id resource stops the run through require.
 */
package com.valvatec

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.Navigation
import com.valvatec.page.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric (README): creates the Application and MainActivity, opens the start
 * destination or the one named by -Ddestination, prints the texts on screen and writes target/screen-<name>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = Navigation.findNavController(activity, R.id.nav_host_fragment)
        val name = System.getProperty("destination").orEmpty()
        if (name.isNotEmpty()) {
            // getIdentifier returns 0 when no id of that name exists, and require turns that into
            // an error naming it.
            val id = activity.resources.getIdentifier(name, "id", activity.packageName)
            require(id != 0) { "no destination named $name" }
            nav.navigate(id)
        }
        // Running the queued main-looper tasks lets navigation and layout settle before the
        // destination is read and the screen drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val shown = activity.resources.getResourceEntryName(nav.currentDestination!!.id)
        println("== ${activity.javaClass.simpleName} showing $shown")
        val root = activity.window.decorView
        texts(root).forEach { println("  $it") }
        // Width and height are raised to at least 1 because a bitmap cannot be created with a zero
        // size, as happens when the view has not been laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen-$shown.png")
        // PNG is lossless, so the quality of 100 is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen written to $file")
    }

    /**
     * A hidden view hides its whole subtree, and only TextViews with non-blank text contribute an
     * entry.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
