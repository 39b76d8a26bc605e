package com.braronex.forge

/** Pushes the optimistic STT preferences and returns the copy the server saved. */
internal suspend fun saveSttPreferences(
    api: ForgeApiClient,
    optimistic: ForgePreferences,
): ForgePreferences = api.updatePreferences(optimistic)
