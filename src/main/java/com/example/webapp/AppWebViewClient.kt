/*
 * Decides where WebView navigations go: map links and non-web schemes are sent to other apps
 * through ACTION_VIEW intents, and ordinary web pages stay in the WebView. After each load it
 * writes the back flag and the finished URL into Compose state it shares with the screen that
 * created it.
 */
package com.example.webapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class AppWebViewClient(
    private val canGoBack: androidx.compose.runtime.MutableState<Boolean>,
    private val currentWebViewUrl: androidx.compose.runtime.MutableState<String>,
    private val context: Context
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: return false

        // Returning true stops the WebView from loading the link. If no app handles the map link,
        // returning false lets the page open inside the WebView instead.
        if (url.startsWith("https://maps.google.com/") || url.startsWith("https://www.google.com/maps/")) {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return true
            } catch (e: ActivityNotFoundException) {
                return false // Let WebView try to load it if app not found
            }
        }

        // Schemes such as tel: or mailto: are always consumed, even when no app can open them, so
        // the WebView never tries to load them.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                Log.w("WebViewDebug", "No app for URL: $url", e)
            }
            return true
        }
        return false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        canGoBack.value = view?.canGoBack() ?: false
        url?.let { currentWebViewUrl.value = it }
    }
}
