/*
 * Draws the page's alert text as a tappable card centred over the screen. The caller is asked to
 * hide it either on a tap or after a fixed delay, and only the caller clears the flag.
 */
package com.example.webapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// Il messaggio di alert() della pagina, sopra la WebView: sparisce dopo CUSTOM_JS_ALERT_DURATION_MS o al tocco.
@Composable
fun CustomJsAlertUI(message: String?, isVisible: Boolean, onDismissRequest: () -> Unit) {
    if (!isVisible || message == null) return
    // The effect is keyed on message, so a new message restarts the timer, while the same text
    // again keeps the running one. When isVisible turns false, the early return drops the effect
    // and cancels the wait.
    LaunchedEffect(message) {
        delay(MainActivity.CUSTOM_JS_ALERT_DURATION_MS)
        onDismissRequest()
    }
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Surface(
            onClick = onDismissRequest,
            shape = RoundedCornerShape(12.dp),
            color = Color(0xF0323232),
            contentColor = Color.White
        ) {
            Text(message, Modifier.padding(16.dp))
        }
    }
}
