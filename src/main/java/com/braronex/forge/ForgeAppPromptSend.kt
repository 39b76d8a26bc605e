/*
 * Sends the prompt text to the given session and returns the API's String result.
 */
package com.braronex.forge

internal suspend fun forgeAppPromptSend(
    api: ForgeApiClient,
    sessionId: String,
    text: String,
): String = api.sendPrompt(sessionId, text)
