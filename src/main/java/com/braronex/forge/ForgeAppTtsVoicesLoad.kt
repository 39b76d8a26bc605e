package com.braronex.forge

/**
 * Returns the client's voice list as it is, with no filtering.
 */
private suspend fun forgeAppTtsVoicesLoad(api: ForgeApiClient): List<ForgeTtsVoice> = api.loadTtsVoices()
