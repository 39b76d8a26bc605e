/*
 * Turns raw provider, mode, speed and voice settings into a small fixed set of values, and builds
 * the English Kokoro voice list. Each string normalizer trims and lowercases its input, then falls
 * back to a default on null or unknown values. All voice metadata comes from the id alone: the
 * first letter gives accent and language, the second gives gender, and the text after the first
 * underscore gives the label.
 */
package com.braronex.forge

import java.util.Locale

/**
 * Many aliases collapse to three ids; null, blank or unlisted input such as "Whisper-Base" yields
 * "whisper".
 */
internal fun normalizeSttProvider(raw: String?): String =
    when (raw?.trim()?.lowercase(Locale.ROOT)) {
        "whisper-large", "large-v3", "whisper-large-v3", "forge-stt-whisper-large" -> "whisper-large"
        "forge-stt-sherpa", "sherpa-onnx", "sherpa" -> "sherpa"
        else -> "whisper"
    }

internal fun normalizeTtsMode(raw: String?): String =
    when (raw?.trim()?.lowercase(Locale.ROOT)) {
        "live" -> "live"
        else -> "final"
    }

/**
 * NaN or infinity gives 1.0; otherwise the value is clamped, so 2.0 becomes 1.25 and 0.5 becomes
 * 0.75.
 */
internal fun normalizeTtsSpeed(raw: Float): Float =
    if (raw.isFinite()) raw.coerceIn(0.75f, 1.25f) else 1.0f

/**
 * For example, " BF_Emma " passes as "bf_emma", while null or "ef_dora" falls back to "af_heart".
 */
internal fun normalizeKokoroVoice(raw: String?): String {
    val value = raw?.trim()?.lowercase(Locale.ROOT).orEmpty()
    return if (isEnglishKokoroVoice(value)) value else "af_heart"
}

/**
 * Requires a lowercase id with a or b, then f or m, then an underscore, so callers lowercase
 * first.
 */
internal fun isEnglishKokoroVoice(id: String): Boolean =
    Regex("^[ab][fm]_[a-z0-9_]+$").matches(id)

internal fun englishKokoroVoices(): List<ForgeTtsVoice> =
    listOf(
        "af_alloy",
        "af_aoede",
        "af_bella",
        "af_heart",
        "af_jessica",
        "af_kore",
        "af_nicole",
        "af_nova",
        "af_river",
        "af_sarah",
        "af_sky",
        "am_adam",
        "am_echo",
        "am_eric",
        "am_fenrir",
        "am_liam",
        "am_michael",
        "am_onyx",
        "am_puck",
        "am_santa",
        "bf_alice",
        "bf_emma",
        "bf_isabella",
        "bf_lily",
        "bm_daniel",
        "bm_fable",
        "bm_george",
        "bm_lewis",
    ).map { id ->
        ForgeTtsVoice(
            id = id,
            label = kokoroVoiceLabel(id),
            language = kokoroVoiceLanguage(id),
            accent = kokoroVoiceAccent(id),
            gender = kokoroVoiceGender(id),
        )
    }

/**
 * For example, "am_michael" becomes "Michael"; any later underscores become spaces.
 */
internal fun kokoroVoiceLabel(id: String): String =
    id
        .substringAfter('_')
        .replace('_', ' ')
        .replaceFirstChar { it.uppercase(Locale.ROOT) }

internal fun kokoroVoiceAccent(id: String): String =
    when {
        id.startsWith("a") -> "American English"
        id.startsWith("b") -> "British English"
        else -> "English"
    }

internal fun kokoroVoiceLanguage(id: String): String =
    when {
        id.startsWith("a") -> "en-US"
        id.startsWith("b") -> "en-GB"
        else -> "en"
    }

/**
 * Ids shorter than two characters, or with another second letter, give "voice".
 */
internal fun kokoroVoiceGender(id: String): String =
    when (id.getOrNull(1)) {
        'f' -> "female"
        'm' -> "male"
        else -> "voice"
    }
