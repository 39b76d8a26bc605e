/*
 * Holds one immutable snapshot of the client screen state: the server connection, the session list
 * and transcript with their paging cursors, search and diff results, preferences, update, voice
 * and text-to-speech settings, and keyboard layout.
 */
package com.braronex.forge

/**
 * Every field has a default, so ForgeUiState() gives a disconnected, empty state with the nullable
 * selections and cursors set to null; as a data class, it is updated with copy() and compared
 * field by field.
 */
data class ForgeUiState(
    val serverUrl: String = "https://api.example",
    val connectionPhase: ConnectionPhase = ConnectionPhase.Disconnected,
    val connectionMessage: String = "Not connected",
    val safeMode: Boolean = false,
    val capabilities: List<String> = emptyList(),
    val sessions: List<ForgeSession> = emptyList(),
    val sessionNextCursor: String? = null,
    val activeSessionId: String? = null,
    val transcript: List<TranscriptItem> = emptyList(),
    val replayNextCursor: String? = null,
    val searchResults: List<ForgeSearchResult> = emptyList(),
    val changedFiles: List<ChangedFile> = emptyList(),
    val selectedDiff: ForgeDiff? = null,
    val preferences: ForgePreferences? = null,
    val viewState: ForgeViewState? = null,
    val update: ForgeUpdateState = ForgeUpdateState(),
    val voice: VoiceState = VoiceState(),
    val ttsVoices: List<ForgeTtsVoice> = emptyList(),
    val terminalStatus: String = "separate raw session",
    val keyboardRows: List<List<ForgeKeyboardKey>> = defaultForgeKeyboardRows()
)
