/*
 * Creates a session of kind codex_workspace, titled by index, so index 3 gives "Codex 3".
 */
package com.braronex.forge

internal suspend fun forgeAppCodexSessionCreate(
    api: ForgeApiClient,
    index: Int,
): ForgeSession = api.createSession(
    title = "Codex $index",
    kind = "codex_workspace",
)
