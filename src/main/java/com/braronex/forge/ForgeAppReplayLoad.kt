/*
 * Loads one replay page of transcript items for the active session id.
 */
package com.braronex.forge

internal suspend fun forgeAppReplayLoad(
    api: ForgeApiClient,
    activeSessionId: String,
): PageResult<TranscriptItem> = api.loadReplayPage(activeSessionId)
