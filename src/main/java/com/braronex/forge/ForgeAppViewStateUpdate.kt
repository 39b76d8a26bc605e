/*
 * Loads the view state, sends it straight back as an update and returns updateViewState's result.
 */
package com.braronex.forge

internal suspend fun forgeAppViewStateUpdate(api: ForgeApiClient): ForgeViewState =
    api.updateViewState(api.loadViewState())
