/*
 * Bridges JavaScript to Kotlin: every speak call from the page goes straight to onSpeak.
 */
package com.example.webapp

import android.webkit.JavascriptInterface

// L'oggetto "Android" della pagina: Android.speak(testo) legge il testo ad alta voce.
class WebAppInterface(private val onSpeak: (String) -> Unit) {
    @JavascriptInterface
    fun speak(text: String) = onSpeak(text)
}
