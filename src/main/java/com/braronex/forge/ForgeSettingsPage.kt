/*
 * Enumerates the two settings pages, Root and Kokoro, that can be selected.
 */
package com.braronex.forge

enum class ForgeSettingsPage { Root, Kokoro }
