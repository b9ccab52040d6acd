/*
 * A floating button that toggles a column of small buttons; each small button closes the menu and
 * then runs one of the caller's callbacks. The torch state belongs to the caller. This composable
 * only reads initialFlashlightState to label its button and asks for the opposite value, so the
 * label follows whatever the caller passes back.
 */
package com.example.webapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// Pulsante in basso a destra che apre un piccolo menu: home, ricarica, assistente vocale, torcia.
@Composable
fun SpeedDialFab(
    initialFlashlightState: Boolean,
    onFlashlightStateChanged: (Boolean) -> Unit,
    onNavigateToUrl: (String) -> Unit,
    onRefresh: () -> Unit,
    onActivateAssistant: () -> Unit
) {
    // Uses remember rather than rememberSaveable, so the open state survives recomposition but not
    // the activity being recreated.
    var expanded by remember { mutableStateOf(false) }
    // Tests find the torch button by this label: clicking "Torcia spenta" asks for true.
    val torchLabel = if (initialFlashlightState) "Torcia accesa" else "Torcia spenta"
    // When the icon is null, the button shows its label as text. Otherwise the label becomes the
    // content description, which is what tests click by.
    val actions = listOf<Triple<String, ImageVector?, () -> Unit>>(
        Triple("Home", Icons.Filled.Home) { onNavigateToUrl(MainActivity.HOME_URL) },
        Triple("Ricarica", Icons.Filled.Refresh, onRefresh),
        Triple("Assistente", null, onActivateAssistant),
        Triple(torchLabel, null) { onFlashlightStateChanged(!initialFlashlightState) }
    )
    Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.BottomEnd) {
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (expanded) {
                // Each click collapses the menu before running its action, so the menu is closed
                // after any choice; the test checks this by finding no "Ricarica" after "Home".
                actions.forEach { (label, icon, action) ->
                    SmallFloatingActionButton(
                        onClick = {
                            expanded = false
                            action()
                        }
                    ) {
                        if (icon != null) Icon(icon, contentDescription = label)
                        else Text(label, Modifier.padding(horizontal = 12.dp))
                    }
                }
            }
            FloatingActionButton(onClick = { expanded = !expanded }) {
                // Both icons carry the content description "Menu", so a single label opens and
                // closes the menu.
                Icon(if (expanded) Icons.Filled.Close else Icons.Filled.Menu, contentDescription = "Menu")
            }
        }
    }
}
