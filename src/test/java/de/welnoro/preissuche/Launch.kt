/*
 * The start command of README.md, not a test: starts the stub price server, points the stored
 * server setting at it, launches MainActivity under Robolectric and writes a PNG of its screen.
 */
package de.welnoro.preissuche

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.welnoro.preissuche.stubs.PriceServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val server = PriceServer()
        println("Preis-Server (Stand-in): ${server.address}")
        Api(ApplicationProvider.getApplicationContext()).server = server.address
        ActivityScenario.launch(MainActivity::class.java).use {
            val png = File("target/preissuche.png").absoluteFile
            png.outputStream().use {
                compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            println("Bildschirm: $png")
        }
        server.stop()
    }
}
