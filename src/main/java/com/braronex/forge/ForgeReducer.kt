/*
 * Turns each ForgeEvent into a new ForgeUiState by returning a copy of the old state with only the
 * affected fields changed, so the state passed in is never modified. Connection events move
 * connectionPhase and connectionMessage. Load events replace their list or value wholesale. The
 * update events rewrite the update sub-state. Failure text goes through redactLogLine before it is
 * stored.
 */
package com.braronex.forge

object ForgeReducer {
    /**
     * Events must be applied in arrival order, because each result is the next call's input.
     * SessionsPageLoaded replaces the session list rather than appending to it, and it keeps an
     * existing selection. With activeSessionId "a" and items [b, c], the id stays "a"; only when
     * it is null does it become "b". SessionsLoaded instead always selects the first item and
     * clears the cursor. UpdateLoaded builds a fresh ForgeUpdateState, while the other update
     * events copy the current one. Only UpdateInstalling sets installing to true.
     */
    fun reduce(state: ForgeUiState, event: ForgeEvent): ForgeUiState =
        when (event) {
            // Connecting and AuthDenied are matched as single values, while every other branch
            // uses an is check because those events carry data.
            ForgeEvent.Connecting -> state.copy(connectionPhase = ConnectionPhase.Connecting, connectionMessage = "Connecting")
            is ForgeEvent.ConfigLoaded -> state.copy(
                connectionPhase = ConnectionPhase.Connected,
                connectionMessage = "Connected",
                safeMode = event.config.safeMode,
                capabilities = event.config.capabilities,
            )

            is ForgeEvent.SessionsLoaded -> state.copy(
                sessions = event.sessions,
                sessionNextCursor = null,
                activeSessionId = event.sessions.firstOrNull()?.id,
            )
            is ForgeEvent.SessionsPageLoaded -> state.copy(
                sessions = event.page.items,
                sessionNextCursor = event.page.nextCursor,
                activeSessionId = state.activeSessionId ?: event.page.items.firstOrNull()?.id,
            )
            is ForgeEvent.ReplayLoaded -> state.copy(transcript = event.transcript)
            is ForgeEvent.ReplayPageLoaded -> state.copy(transcript = event.page.items, replayNextCursor = event.page.nextCursor)
            is ForgeEvent.SearchLoaded -> state.copy(searchResults = event.results)
            is ForgeEvent.ChangedFilesLoaded -> state.copy(changedFiles = event.files)
            is ForgeEvent.DiffLoaded -> state.copy(selectedDiff = event.diff)
            is ForgeEvent.PreferencesLoaded -> state.copy(preferences = event.preferences)
            is ForgeEvent.ViewStateLoaded -> state.copy(
                viewState = event.viewState,
                activeSessionId = event.viewState.activeSessionId ?: state.activeSessionId,
            )
            is ForgeEvent.TtsVoicesLoaded -> state.copy(ttsVoices = event.voices)
            is ForgeEvent.PromptAccepted -> state.copy(
                connectionPhase = ConnectionPhase.Connected,
                connectionMessage = "Prompt accepted: ${event.requestId}",
            )
            is ForgeEvent.TtsStatus -> state.copy(voice = state.voice.copy(ttsStatus = event.status))
            is ForgeEvent.SttStatus -> state.copy(voice = state.voice.copy(sttStatus = event.status))
            is ForgeEvent.TerminalAccepted -> state.copy(terminalStatus = event.message)
            is ForgeEvent.UpdateLoaded -> state.copy(
                update = ForgeUpdateState(
                    status = updateStatusMessage(event.update),
                    latest = event.update,
                    installing = false,
                ),
            )
            is ForgeEvent.UpdateFailed -> state.copy(
                update = state.update.copy(
                    status = redactLogLine(event.message),
                    installing = false,
                ),
            )
            is ForgeEvent.UpdateInstalling -> state.copy(
                update = state.update.copy(
                    status = event.message,
                    installing = true,
                ),
            )
            is ForgeEvent.UpdateInstallOpened -> state.copy(
                update = state.update.copy(
                    status = event.message,
                    installing = false,
                ),
            )
            // AuthDenied stores a fixed message, but Failed runs the event's own message through
            // redactLogLine before putting it in connectionMessage.
            ForgeEvent.AuthDenied -> state.copy(connectionPhase = ConnectionPhase.AuthDenied, connectionMessage = "Cloudflare Access login required")
            is ForgeEvent.Failed -> state.copy(connectionPhase = ConnectionPhase.Error, connectionMessage = redactLogLine(event.message))
        }
}
