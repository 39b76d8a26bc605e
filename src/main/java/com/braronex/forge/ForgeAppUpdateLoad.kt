package com.braronex.forge

/**
 * The platform is always "android", so no other platform is asked for.
 */
private suspend fun forgeAppUpdateLoad(api: ForgeApiClient): ForgeUpdateInfo = api.loadLatestUpdate("android")
