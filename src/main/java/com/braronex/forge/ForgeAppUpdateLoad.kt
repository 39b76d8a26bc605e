/*
 * Fetches the latest update info, always for the "android" platform.
 */
package com.braronex.forge

internal suspend fun forgeAppUpdateLoad(api: ForgeApiClient): ForgeUpdateInfo = api.loadLatestUpdate("android")
