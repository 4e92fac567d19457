package com.pelvara.typ

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The README's start command, not a test (the test run leaves it out): starts the backend
 * replacement, then the app from the manifest's launcher intent in Robolectric, follows each screen
 * it opens and saves a PNG of each under target/screenshots.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        // Reading the server starts it before the app sends its first request.
        println("backend replacement: " + TestBackend.server.baseUrl())
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var step = 1
        // At most five screens are followed; a screen that starts nothing ends the run.
        while (intent != null && step <= 5) {
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<Activity>
            // setup() runs create, start and resume and makes the window visible.
            val activity = Robolectric.buildActivity(screen, intent).setup().get()
            // Queued main-thread work runs first, so answers the screen delivers are drawn in the
            // capture.
            TestBackend.awaitMain(steps = 10)
            save(activity, "$step-${screen.simpleName}.png")
            TestBackend.awaitMain(steps = 30)
            // This is null when the screen started nothing, which ends the loop.
            intent = shadowOf(activity).nextStartedActivity
            step++
        }
    }

    private fun save(activity: Activity, name: String) {
        val decor: View = activity.window.decorView
        // Nothing has sized the decor view yet, so it is laid out before being drawn.
        TestBackend.layout(decor)
        // 720x1280 pixels is the configured 360x640 dp at xhdpi's factor of 2.
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The screenshot.dir system property overrides the folder.
        val file = File(System.getProperty("screenshot.dir", "target/screenshots"), name)
        file.parentFile!!.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen shown: $file")
    }
}
