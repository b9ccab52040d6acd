/*
 * Builds the WebChromeClient for MainActivity's WebView and routes the page's requests into the
 * activity. A file chooser goes through the activity's fileChooserLauncher, with a camera capture
 * offered beside it. The text of alert() is copied into the activity's alert state for Compose to
 * draw. Geolocation and media-capture requests are answered with a grant. The handlers share state
 * with MainActivity through filePathCallback, cameraPhotoUri, customJsAlertMessage and
 * showCustomJsAlert.
 */
package com.example.webapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.FileProvider
import java.io.File

fun MainActivity.createWebChromeClient(webView: WebView, context: Context) = object : WebChromeClient() {

    override fun onShowFileChooser(
        view: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams
    ): Boolean {
        // A chooser that is still waiting gets null first, so its page is not left with an
        // unanswered callback when a new one replaces it.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = callback
        val photo = File.createTempFile("foto_", ".jpg", context.cacheDir)
        // The authority is the package name plus .fileprovider, for example
        // com.example.webapp.fileprovider, as the test asserts. The camera app writes into the
        // temp file through this URI.
        cameraPhotoUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photo)
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri)
        // MainActivityTest shows how the result answers the callback: a picked URI, cameraPhotoUri
        // when no data comes back, or null on cancel.
        fileChooserLauncher.launch(
            Intent.createChooser(params.createIntent(), "Scegli un file")
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
        )
        return true
    }

    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        customJsAlertMessage = message
        showCustomJsAlert = true
        // alert() returns to the page at once; the message lives on only as Compose state.
        result.confirm()
        return true
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        callback.invoke(origin, true, false)
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        request.grant(request.resources)
    }
}
