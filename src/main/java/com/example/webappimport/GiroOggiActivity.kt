/*
 * Shows GiroOggiScreen as this activity's whole Compose content, set after super.onCreate runs.
 */
package com.example.webappimport

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class GiroOggiActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The screen's back callback calls finish(), so going back closes this activity.
            GiroOggiScreen(
                onBack = { finish() }
            )
        }
    }
}
