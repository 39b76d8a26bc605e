/*
 * Shows a dialog for managing tabs, with a header and close button, a "New Tab" button and one row
 * per session in ForgeUiState. ForgeTabManagerDialog wraps the private content in a Compose Dialog
 * on a rounded panel, and the content draws each session through ForgeTabManagerRow. Every action
 * goes out through a callback and nothing here changes state, so the caller must update
 * ForgeUiState and decide when to stop showing the dialog.
 */
package com.braronex.forge

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.util.Locale

@Composable
private fun ForgeTabManagerDialogContent(onDismiss: () -> Unit, onNewTab: () -> Unit, state: ForgeUiState, onCloseTab: (String) -> Unit) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title takes the leftover width with weight(1f), which pushes the close button to
            // the end of the header.
            Text("Tabs", color = ForgeText, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.weight(1f))
            IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Filled.Close, contentDescription = "Close tab manager", tint = ForgeMuted, modifier = Modifier.size(18.dp))
            }
        }
        // Tapping anywhere in this 36dp bar calls onNewTab. The dialog does not close itself
        // afterwards. The test tag lets UI tests find the button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)
                .testTag("forge-tab-new")
                .background(ForgeAccent, RoundedCornerShape(6.dp))
                .clickable(onClick = onNewTab),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            Icon(Icons.Filled.Add, contentDescription = null, tint = ForgeOnAccent, modifier = Modifier.size(17.dp))
            Spacer(Modifier.width(6.dp))
            Text("New Tab", color = ForgeOnAccent, fontWeight = FontWeight.Bold, fontSize = 12.sp)
        }
        // With no sessions yet, show a single placeholder tab for the current connection.
        val displaySessions = state.sessions.ifEmpty {
            // The placeholder uses activeSessionId when it is set, so the placeholder renders as
            // selected. When activeSessionId is null, the id falls back to "local-tab", which
            // never equals null, so the row is unselected. Closing the placeholder passes that id
            // to onCloseTab.
            listOf(
                ForgeSession(
                    id = state.activeSessionId ?: "local-tab",
                    title = "Codex 1",
                    kind = "codex_workspace",
                    status = state.connectionPhase.name.lowercase(Locale.ROOT),
                ),
            )
        }
        // Each row's close lambda captures that session's id. A row is highlighted only when its
        // id equals activeSessionId.
        displaySessions.forEach { session ->
            ForgeTabManagerRow(
                session = session,
                selected = session.id == state.activeSessionId,
                onClose = { onCloseTab(session.id) },
            )
        }
    }
}

@Composable
fun ForgeTabManagerDialog(state: ForgeUiState, onDismiss: () -> Unit, onCreateTab: () -> Unit, onCloseTab: (String) -> Unit) {
    // A back press or a tap outside the dialog calls onDismiss, the same callback as the header's
    // close button.
    Dialog(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.background(ForgePanel, RoundedCornerShape(10.dp))) {
            ForgeTabManagerDialogContent(onDismiss = onDismiss, onNewTab = onCreateTab, state = state, onCloseTab = onCloseTab)
        }
    }
}

@Composable
fun ForgeTabManagerRow(session: ForgeSession, selected: Boolean, onClose: () -> Unit) {
    // The background comes before the start padding, so the highlight spans the full row. Padding
    // only at the start lets the close button sit flush at the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) ForgeKeyMuted else ForgeBackground, RoundedCornerShape(6.dp))
            .padding(start = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(session.title, color = if (selected) ForgeAccent else ForgeText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // The subtitle reads kind, a middle dot, then status, for example "codex_workspace · "
            // followed by the status.
            Text("${session.kind} · ${session.status}", color = ForgeDim, fontSize = 11.sp)
        }
        IconButton(onClick = onClose, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Filled.Close, contentDescription = "Close ${session.title}", tint = ForgeMuted, modifier = Modifier.size(16.dp))
        }
    }
}
