/*
 * Helpers shared by the Robolectric tests. They start MainActivity with or without permissions,
 * drain the main looper, add a flash camera, and find the WebView and Compose nodes in an
 * activity's view tree. click and shows take the first semantics node whose text or content
 * description equals the label, so labels must be unique on screen.
 */
package com.example.webapp

import android.Manifest.permission.*
import android.app.Activity
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

val app get() = RuntimeEnvironment.getApplication()

/**
 * Runs every task pending on the main looper, so UI work queued by the last call is finished
 * before asserting.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun start(granted: Boolean = true): MainActivity {
    // The permissions are granted before the activity is built. With granted = false all of them
    // remain to be requested.
    if (granted) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, CAMERA, RECORD_AUDIO, CALL_PHONE, POST_NOTIFICATIONS)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
}

val cameras: CameraManager get() = app.getSystemService(CameraManager::class.java)

/**
 * Registers camera "0" with a flash, so the activity can find a torch; call it before start.
 */
fun addFlashCamera() {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
    shadowOf(cameras).addCamera("0", characteristics)
}

/**
 * Walks the view and all its descendants depth-first, starting with the view itself.
 */
private fun View.tree(): Sequence<View> =
    sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.tree() } ?: emptySequence())

val Activity.webView: WebView get() = window.decorView.tree().filterIsInstance<WebView>().first()

private fun Activity.node(label: String): SemanticsNode? =
    (window.decorView.tree().first { it is ViewRootForTest } as ViewRootForTest).semanticsOwner
        .getAllSemanticsNodes(true).firstOrNull {
            val texts = it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text }
            label in texts + it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        }

fun Activity.shows(label: String) = node(label) != null

fun Activity.click(label: String) {
    // Throws if no node has the label or the node has no click action. Idling afterwards lets the
    // effects of the click run.
    node(label)!!.config[SemanticsActions.OnClick].action!!()
    idle()
}
