/*
 * Converts org.json objects into Forge model objects, one public function per response shape.
 * Missing fields generally fall back to opt-getter defaults instead of throwing; only updateInfo
 * throws, as an IOException. The page functions pair a parsed list with nextCursor, turning a
 * blank cursor into null. replay passes each event through the private transcriptItem, which maps
 * event types to role strings and drops events that have no usable text.
 */
package com.braronex.forge

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

object ForgeParsers {
    fun config(json: JSONObject): ForgeConfig {
        // A missing capabilities array gives an empty list; each element is read with optString,
        // so non-string entries become text.
        val caps = json.optJSONArray("capabilities")
        return ForgeConfig(
            protocolVersion = json.optString("protocolVersion"),
            safeMode = json.optBoolean("safeMode"),
            capabilities = caps?.let { array -> (0 until array.length()).map { array.optString(it) } } ?: emptyList(),
        )
    }

    /**
     * The top-level status wins. If it is blank, stream.status is used, and with no stream object
     * the result is "".
     */
    fun ttsStatus(json: JSONObject): String = json.optString("status").ifBlank { json.optJSONObject("stream")?.optString("status").orEmpty() }

    /**
     * A blank or absent nextCursor becomes null, which marks the last page.
     */
    fun sessionPage(json: JSONObject): PageResult<ForgeSession> = PageResult(sessions(json), json.optString("nextCursor").takeIf { it.isNotBlank() })

    fun sessions(json: JSONObject): List<ForgeSession> {
        // Either key is accepted, and items is used when both are present. Entries that are not
        // objects are skipped.
        val array = json.optJSONArray("items") ?: json.optJSONArray("sessions") ?: return emptyList()
        return (0 until array.length()).mapNotNull { index -> array.optJSONObject(index)?.let(::session) }
    }

    fun session(item: JSONObject): ForgeSession = ForgeSession(
        item.optString("id"),
        item.optString("title"),
        item.optString("kind"),
        item.optString("status"),
    )

    fun replayPage(json: JSONObject): PageResult<TranscriptItem> = PageResult(replay(json), json.optString("nextCursor").takeIf { it.isNotBlank() })

    fun replay(json: JSONObject): List<TranscriptItem> {
        val array = json.optJSONArray("items") ?: return emptyList()
        // The fallback sequence is the entry's 1-based position, so the third entry without a
        // sequence field gets 3.
        return (0 until array.length()).mapNotNull { index -> transcriptItem(array.optJSONObject(index), index + 1L) }
    }

    fun searchPage(json: JSONObject): PageResult<ForgeSearchResult> {
        // Without an items array the page is empty and its cursor is null, even if nextCursor is
        // set.
        val array = json.optJSONArray("items") ?: return PageResult(emptyList(), null)
        val items = (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            ForgeSearchResult(
                sessionId = item.optString("sessionId"),
                sequence = item.optLong("sequence"),
                title = item.optString("title"),
                snippet = item.optString("snippet"),
            )
        }
        return PageResult(items, json.optString("nextCursor").takeIf { it.isNotBlank() })
    }

    fun preferences(json: JSONObject): ForgePreferences = ForgePreferences(
        theme = json.optString("theme", "forge-dark"),
        ttsEnabled = json.optBoolean("ttsEnabled", true),
        sttEnabled = json.optBoolean("sttEnabled", true),
        sttProvider = normalizeSttProvider(json.optString("sttProvider", "whisper")),
        ttsVoice = normalizeKokoroVoice(json.optString("ttsVoice", "af_heart")),
        ttsSpeed = normalizeTtsSpeed(json.optDouble("ttsSpeed", 1.0).toFloat()),
        ttsMode = normalizeTtsMode(json.optString("ttsMode", "final")),
    )

    fun ttsVoices(json: JSONObject): List<ForgeTtsVoice> {
        // A missing voices array yields the built-in list rather than an empty one.
        val array = json.optJSONArray("voices") ?: return englishKokoroVoices()
        val voices = (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            // The id is trimmed and lowercased before the English check. Ids that fail the check
            // are dropped.
            val id = item.optString("id").trim().lowercase()
            if (!isEnglishKokoroVoice(id)) return@mapNotNull null
            ForgeTtsVoice(
                id = id,
                label = item.optString("label").ifBlank { kokoroVoiceLabel(id) },
                language = item.optString("language").ifBlank { kokoroVoiceLanguage(id) },
                accent = item.optString("accent").ifBlank { kokoroVoiceAccent(id) },
                gender = item.optString("gender").ifBlank { kokoroVoiceGender(id) },
            )
        }
        // If filtering removed every entry, the built-in list is returned instead.
        return voices.ifEmpty { englishKokoroVoices() }
    }

    fun viewState(json: JSONObject): ForgeViewState {
        val tabs = json.optJSONArray("openTabs")
        return ForgeViewState(
            activeSessionId = json.optString("activeSessionId").takeIf { it.isNotBlank() && !json.isNull("activeSessionId") },
            openTabs = tabs?.let { array -> (0 until array.length()).map { array.optString(it) } } ?: emptyList(),
        )
    }

    @Throws(IOException::class)
    fun updateInfo(json: JSONObject, platform: String): ForgeUpdateInfo {
        // Only this exact schemaVersion is accepted; a missing or different value aborts with
        // IOException.
        if (json.optString("schemaVersion") != "forge.update.v1") {
            throw IOException("unsupported Forge update manifest")
        }
        val current = json.optJSONObject("current") ?: throw IOException("missing current updates")
        // The platform argument picks the entry. It also serves as the default platform and label
        // when the entry omits them.
        val item = current.optJSONObject(platform) ?: throw IOException("missing update platform $platform")
        val notes = item.optJSONArray("releaseNotes")
        return ForgeUpdateInfo(
            platform = item.optString("platform", platform),
            label = item.optString("label", platform),
            version = item.optString("version"),
            versionCode = item.optLong("versionCode"),
            channel = item.optString("channel"),
            available = item.optBoolean("available"),
            downloadUrl = item.optString("downloadUrl"),
            downloadPath = item.optString("downloadPath"),
            checksumSha256 = item.optString("checksumSha256").ifBlank { item.optString("sha256").takeIf { it.isNotBlank() } },
            sizeBytes = if (item.has("sizeBytes")) item.optLong("sizeBytes") else null,
            contentType = item.optString("contentType", "application/octet-stream"),
            releaseNotes = notes?.let { array -> (0 until array.length()).map { array.optString(it) } } ?: emptyList(),
            mandatory = item.optBoolean("mandatory"),
        )
    }

    fun changedFiles(json: JSONObject): List<ChangedFile> {
        val array = json.optJSONArray("items") ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            ChangedFile(
                path = item.optString("path"),
                status = item.optString("status"),
                diffId = item.optString("diffId").takeIf { it.isNotBlank() },
                tooLarge = item.optBoolean("tooLarge"),
            )
        }
    }

    fun diff(json: JSONObject): ForgeDiff = ForgeDiff(
        diffId = json.optString("diffId"),
        path = json.optString("path"),
        tooLarge = json.optBoolean("tooLarge"),
        unifiedDiff = json.optString("unifiedDiff").takeIf { it.isNotBlank() },
    )

    /**
     * A null event or an unrecognised type returns null, so replay's mapNotNull skips it.
     */
    private fun transcriptItem(event: JSONObject?, fallbackSequence: Long): TranscriptItem? {
        if (event == null) return null
        return when (event.optString("type")) {
            "codex.event" -> {
                val codex = event.optJSONObject("codex") ?: return null
                // Unlisted kinds fall through to the generic role "event".
                val role = when (codex.optString("kind")) {
                    "user_message" -> "user"
                    "assistant_message" -> "assistant"
                    "tool_activity" -> "tool"
                    "goal_status" -> "goal"
                    "changed_files" -> "files"
                    else -> "event"
                }
                // activity stands in for blank text, and the event is dropped when both are blank.
                val text = codex.optString("text").ifBlank { codex.optString("activity") }
                if (text.isBlank()) null else TranscriptItem(event.optLong("sequence", fallbackSequence), role, text)
            }
            "terminal.output" -> TranscriptItem(event.optLong("sequence", fallbackSequence), "terminal", event.optString("data"))
            "git.changedFiles" -> TranscriptItem(fallbackSequence, "files", "${event.optJSONArray("files")?.length() ?: 0} changed file(s)")
            "error" -> TranscriptItem(fallbackSequence, "error", "${event.optString("code")}: ${event.optString("message")}")
            "stt.partial" -> TranscriptItem(fallbackSequence, if (event.optBoolean("isFinal")) "speech_final" else "speech_partial", event.optString("text"))
            "replay.event" -> {
                val replay = event.optJSONObject("replay") ?: return null
                val text = replay.optString("text")
                // The role comes from replay.eventType and defaults to "replay". Blank text drops
                // the event.
                if (text.isBlank()) null else TranscriptItem(event.optLong("sequence", fallbackSequence), replay.optString("eventType", "replay"), text)
            }
            else -> null
        }
    }
}
