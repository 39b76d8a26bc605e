package com.braronex.forge

/** Pushes the optimistic TTS preferences and returns the copy the server saved. */
internal suspend fun saveTtsPreferences(
    api: ForgeApiClient,
    optimistic: ForgePreferences,
): ForgePreferences = api.updatePreferences(optimistic)
