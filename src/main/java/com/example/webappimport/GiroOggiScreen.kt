/*
 * A full-screen Compose page with a top bar and a back arrow over a WebView that opens the
 * giro-oggi path of the portal. Both the system back gesture and the arrow call onBack, so leaving
 * is up to the caller. GiroOggiTest shows that this finishes GiroOggiActivity.
 */
package com.example.webappimport

import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.example.webapp.AppWebViewClient
import com.example.webapp.MainActivity

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GiroOggiScreen(onBack: () -> Unit) {
    val canGoBack = remember { mutableStateOf(false) }
    // Starts as HOME_URL plus /giro-oggi. It is handed to AppWebViewClient together with
    // canGoBack, and the factory loads its starting value.
    val currentUrl = remember { mutableStateOf(MainActivity.HOME_URL + "/giro-oggi") }
    // Back always goes to onBack, whatever the WebView history holds.
    BackHandler(onBack = onBack)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Giro di oggi") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Indietro")
                    }
                }
            )
        }
    ) { padding ->
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // The factory runs once per WebView, so the settings and the first load are
                    // not repeated on recomposition.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = AppWebViewClient(canGoBack, currentUrl, ctx)
                    loadUrl(currentUrl.value)
                }
            },
            modifier = Modifier.padding(padding).fillMaxSize()
        )
    }
}
