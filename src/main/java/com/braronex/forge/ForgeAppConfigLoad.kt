/*
 * Loads the config with one suspending API call and returns it as received.
 */
package com.braronex.forge

internal suspend fun forgeAppConfigLoad(api: ForgeApiClient): ForgeConfig = api.loadConfig()
