/*
 * Holds app-wide defaults and small text helpers: server and update-manifest endpoints, the
 * protocol tag, update status wording, server URL cleanup and log redaction.
 */
package com.braronex.forge

const val DEFAULT_FORGE_SERVER = "https://api.server.example"

const val DEFAULT_FORGE_UPDATE_MANIFEST_URL =
    "https://downloads.server.example/updates/latest.json"

const val FORGE_PROTOCOL_VERSION = "forge.v1"

/**
 * The availability check comes first, so an unpublished build's versionCode is never compared.
 * Only a strictly higher versionCode counts as an update; an equal or lower one reads as current.
 */
fun updateStatusMessage(update: ForgeUpdateInfo): String = when {
    !update.available -> "${update.label} build is not published yet"
    update.versionCode > BuildConfig.VERSION_CODE -> "${update.label} ${update.version} is available"
    else -> "${update.label} is current (${update.version})"
}

/**
 * For example, " host/api// " becomes "host/api". Input that is blank or only slashes falls back
 * to DEFAULT_FORGE_SERVER.
 */
fun normalizedServerUrl(value: String): String =
    value.trim().trimEnd('/').ifEmpty { DEFAULT_FORGE_SERVER }

/**
 * Matching is a case-insensitive substring test, and any hit replaces the whole line. For example,
 * "Cookie: x" and a line containing "tokenizer" both become "[redacted]".
 */
fun redactLogLine(value: String): String {
    val lowered = value.lowercase()
    return if (
        listOf("authorization", "cf-access-client-secret", "cf-access-client-id", "cookie", "token", "secret").any(lowered::contains)
    ) {
        "[redacted]"
    } else {
        value
    }
}
