package com.braronex.forge

/**
 * The load must finish first, because its result is the update's input.
 */
internal suspend fun forgeAppPreferencesUpdate(api: ForgeApiClient): ForgePreferences {
    val current = api.loadPreferences()
    // Writes back the loaded preferences without changing them.
    return api.updatePreferences(current)
}
