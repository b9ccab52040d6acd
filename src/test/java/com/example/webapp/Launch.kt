/*
 * Starts MainActivity without permissions, prints the URL the WebView loaded and renders the whole
 * window into a PNG.
 */
package com.example.webapp

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

// The start (README), not part of the test run.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val activity = start(granted = false)
        println("Portale caricato: " + shadowOf(activity.webView).lastLoadedUrl)
        val view = activity.window.decorView
        // NATIVE graphics mode lets draw produce real pixels; after setup the decor view has a
        // laid-out size to match.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and target must already exist or the
        // stream cannot open.
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Schermata salvata: target/screenshot.png")
    }
}
