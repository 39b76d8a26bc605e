/*
 * Fetches one page of sessions from the API without passing any paging arguments.
 */
package com.braronex.forge

internal suspend fun forgeAppSessionsLoad(api: ForgeApiClient): PageResult<ForgeSession> = api.loadSessionPage()
