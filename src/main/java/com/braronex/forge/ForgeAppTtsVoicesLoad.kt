/*
 * Fetches the list of available text-to-speech voices from the API.
 */
package com.braronex.forge

internal suspend fun forgeAppTtsVoicesLoad(api: ForgeApiClient): List<ForgeTtsVoice> = api.loadTtsVoices()
