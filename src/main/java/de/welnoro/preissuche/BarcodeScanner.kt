/*
 * Full-screen barcode scanner: the camera preview on a SurfaceView, each preview frame decoded
 * with ZXing (EAN-13, EAN-8, UPC); the first code found goes to onResult, once. The camera is
 * released when the scanner leaves the screen.
 */
@file:Suppress("DEPRECATION") // android.hardware.Camera

package de.welnoro.preissuche

import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

@Composable
fun BarcodeScanner(onResult: (String) -> Unit, onClose: () -> Unit) {
    // Camera.open() opens the first back-facing camera. runCatching turns any failure (no camera,
    // camera busy, no permission) into null. Every later use goes through camera?., so the screen
    // still shows, with a black surface. remember keeps this one instance across recompositions.
    val camera = remember { runCatching { Camera.open() }.getOrNull() }
    // The preview callback is installed once per camera, so it reads onResult through this state
    // to always call the lambda from the latest composition.
    val currentOnResult by rememberUpdatedState(onResult)
    DisposableEffect(camera) {
        // The hints limit decoding to the four retail formats, so other symbologies are not tried
        // on each frame.
        val reader = MultiFormatReader().apply {
            setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.EAN_13,
                BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E)))
        }
        // Read once per effect. It is null without a camera, and then the callback below skips
        // every frame.
        val size = camera?.parameters?.previewSize
        // Set by the first decoded frame so later frames return at once. onResult therefore fires
        // at most once per camera.
        var found = false
        camera?.setPreviewCallback { data, _ ->
            if (found || size == null) return@setPreviewCallback
            // NV21: the first width × height bytes are the luminance plane.
            val frame = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
                size.width, size.height, false)
            // decodeWithState throws when the frame holds no readable code. runCatching maps that,
            // and any other decode failure, to a skipped frame.
            val code = runCatching { reader.decodeWithState(BinaryBitmap(HybridBinarizer(frame))) }
                .getOrNull() ?: return@setPreviewCallback
            found = true
            currentOnResult(code.text)
        }
        // Runs when the scanner leaves composition. The callback is cleared before release so no
        // frame reaches the reader after the camera is gone.
        onDispose {
            camera?.run { setPreviewCallback(null); stopPreview(); release() }
        }
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(factory = { ctx ->
            SurfaceView(ctx).apply {
                holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(h: SurfaceHolder) {
                        // setPreviewDisplay needs an existing surface, so the preview can only
                        // start here, not in the effect above.
                        camera?.run { setPreviewDisplay(h); startPreview() }
                    }
                    override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, ht: Int) {}
                    // Nothing happens here. The camera is stopped and released only in onDispose.
                    override fun surfaceDestroyed(h: SurfaceHolder) {}
                })
            }
        }, Modifier.fillMaxSize())
        Button(onClick = onClose, modifier = Modifier.align(Alignment.BottomCenter).padding(32.dp)) {
            Text("Schließen")
        }
    }
}
