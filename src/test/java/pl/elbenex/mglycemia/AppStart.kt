/*
 * The app's start command (README): Robolectric is the host. It creates PumpApp, launches the
 * launcher activity PumpDashboardActivity, lets the first screen compose, writes a PNG of the
 * screen to target/app-start.png and prints the texts on screen. Not a test: the normal test run
 * skips it; run it with `mvn test -Dtest=AppStart` (see the README).
 */
package pl.elbenex.mglycemia

import android.content.Intent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        Robolectric.buildActivity(PumpDashboardActivity::class.java, launcher).setup()
        val png = File(System.getProperty("start.png", "target/app-start.png"))
        Screen.png(png)
        println("Screen written to ${png.absolutePath}")
        println("Texts on screen:")
        Screen.texts().forEach { println("  $it") }
    }
}
