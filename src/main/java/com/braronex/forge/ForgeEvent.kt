/*
 * Defines a closed set of event values, each either a payload-free singleton or a data class
 * wrapping one loaded result, status string or message. Because the interface is sealed, a Kotlin
 * when over ForgeEvent can be exhaustive without an else branch, so adding a variant makes every
 * such when handle it.
 */
package com.braronex.forge

sealed interface ForgeEvent {
    data object Connecting : ForgeEvent
    data object AuthDenied : ForgeEvent
    data class ConfigLoaded(val config: ForgeConfig) : ForgeEvent
    data class PreferencesLoaded(val preferences: ForgePreferences) : ForgeEvent
    /**
     * Sessions and replay transcripts each come as a full list or as a PageResult page, so
     * handlers must cover both forms.
     */
    data class SessionsLoaded(val sessions: List<ForgeSession>) : ForgeEvent
    data class SessionsPageLoaded(val page: PageResult<ForgeSession>) : ForgeEvent
    data class ReplayLoaded(val transcript: List<TranscriptItem>) : ForgeEvent
    data class ReplayPageLoaded(val page: PageResult<TranscriptItem>) : ForgeEvent
    data class SearchLoaded(val results: List<ForgeSearchResult>) : ForgeEvent
    data class ViewStateLoaded(val viewState: ForgeViewState) : ForgeEvent
    data class DiffLoaded(val diff: ForgeDiff) : ForgeEvent
    data class ChangedFilesLoaded(val files: List<ChangedFile>) : ForgeEvent
    data class TerminalAccepted(val message: String) : ForgeEvent
    data class PromptAccepted(val requestId: String) : ForgeEvent
    data class UpdateLoaded(val update: ForgeUpdateInfo) : ForgeEvent
    /**
     * The update variants carry only free text, so the variant type alone tells the update cases
     * apart.
     */
    data class UpdateInstalling(val message: String) : ForgeEvent
    data class UpdateInstallOpened(val message: String) : ForgeEvent
    data class UpdateFailed(val message: String) : ForgeEvent
    data class TtsVoicesLoaded(val voices: List<ForgeTtsVoice>) : ForgeEvent
    data class TtsStatus(val status: String) : ForgeEvent
    data class SttStatus(val status: String) : ForgeEvent
    data class Failed(val message: String) : ForgeEvent
}
