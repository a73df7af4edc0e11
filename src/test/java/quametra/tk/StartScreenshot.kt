/*
 * Starts MainActivity with location granted and drains the main looper so posted startup work has
 * run. It then draws the window's decor view into an ARGB_8888 bitmap of its laid-out size and
 * writes it losslessly as a PNG to a path relative to the working directory.
 */
package quametra.tk

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import quametra.tk.activities.MainActivity
import java.io.File

/**
 * The start command (see README): Robolectric creates AreaCalculatorApp and launches MainActivity as
 * Android would, then the main screen is drawn into target/main-screen.png. Only `-Dtest=StartScreenshot`
 * runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartScreenshot {

    @Test
    fun start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        // The size comes from the layout that setup() ran: the 360×640 dp screen set by @Config,
        // at the twofold density of xhdpi.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/main-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Main screen of ${activity.javaClass.simpleName} written to ${file.absolutePath}")
    }
}
