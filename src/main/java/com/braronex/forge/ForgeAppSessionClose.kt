/*
 * Closes a session by deleting it through the API and returns the ForgeSession that the delete
 * call gives back.
 */
package com.braronex.forge

internal suspend fun forgeAppSessionClose(
    api: ForgeApiClient,
    sessionId: String,
): ForgeSession = api.deleteSession(sessionId)
