/*
 * Loads the preferences, then sends that same object back as an update and returns what the update
 * call returns.
 */
package com.braronex.forge

internal suspend fun forgeAppPreferencesUpdate(api: ForgeApiClient): ForgePreferences =
    api.updatePreferences(api.loadPreferences())
