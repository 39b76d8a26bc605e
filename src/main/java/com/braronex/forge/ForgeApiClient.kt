/*
 * Wraps a JSON-over-HTTP API in blocking OkHttp calls. Each public method builds a query map or
 * JSON body, sends it through one of the private helpers `get`, `post`, `put`, `delete` or
 * `getAbsolute`, and either passes the response text to `ForgeParsers` or reads fields directly
 * with defaults. Relative paths are joined to `baseUrl`, which is derived once from `serverUrl`;
 * the update manifest is fetched from its own absolute URL instead. The TTS and
 * speech-transcription flows run in a fixed order: a create call returns a record whose
 * `socketUrl` later becomes a ws/wss URL for a WebSocket on the same client, and a complete or
 * cancel call ends the session.
 */
package com.braronex.forge

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every request and WebSocket goes through the one `client`, so its timeouts and any interceptors
 * apply to all of them; the default comes from `defaultHttpClient`.
 */
class ForgeApiClient(
    serverUrl: String = "https://api.service.example",
    private val updateManifestUrl: String = "https://downloads.service.example/updates/latest.json",
    private val client: OkHttpClient = defaultHttpClient()
) {
    /**
     * Computed once per instance; the helpers other than `getAbsolute` build their URLs by
     * appending a path that starts with "/" to this value.
     */
    private val baseUrl = normalizedServerUrl(serverUrl)

    fun loadConfig(): ForgeConfig = ForgeParsers.config(JSONObject(get("/v1/config")))

    /**
     * Goes through `getAbsolute`, so a 401 or 403 from the manifest host arrives as a plain
     * `IOException`, not `ForgeAuthDeniedException`.
     */
    fun loadLatestUpdate(platform: String = "android"): ForgeUpdateInfo =
        ForgeParsers.updateInfo(JSONObject(getAbsolute(updateManifestUrl)), platform)

    /**
     * Returns only the first page; later pages need `loadSessionPage` with the cursor from the
     * previous result.
     */
    fun loadSessions(): List<ForgeSession> = loadSessionPage().items

    /**
     * A null cursor is dropped from the query by `url`, which requests the first page.
     */
    fun loadSessionPage(cursor: String? = null): PageResult<ForgeSession> =
        ForgeParsers.sessionPage(JSONObject(get("/v1/sessions", mapOf("cursor" to cursor))))

    fun createSession(title: String, kind: String = "codex_workspace"): ForgeSession {
        val body = JSONObject(mapOf("title" to title, "kind" to kind)).toString()
        val response = JSONObject(post("/v1/sessions", body))
        // `getJSONObject` throws `JSONException` when the reply has no "session" object, so a
        // malformed reply fails here instead of yielding an empty session.
        return ForgeParsers.session(response.getJSONObject("session"))
    }

    fun deleteSession(sessionId: String): ForgeSession {
        val response = JSONObject(delete("/v1/sessions/$sessionId"))
        return ForgeParsers.session(response.getJSONObject("session"))
    }

    /**
     * Like `loadSessions`, this returns the first replay page only.
     */
    fun loadReplay(sessionId: String): List<TranscriptItem> = loadReplayPage(sessionId).items

    fun loadReplayPage(sessionId: String, cursor: String? = null): PageResult<TranscriptItem> =
        ForgeParsers.replayPage(JSONObject(get("/v1/sessions/$sessionId/replay", mapOf("cursor" to cursor))))

    /**
     * `url` percent-encodes the query text, so spaces or symbols in `query` are sent safely as one
     * parameter.
     */
    @Throws(IOException::class, JSONException::class)
    fun search(query: String, cursor: String? = null): PageResult<ForgeSearchResult> =
        ForgeParsers.searchPage(JSONObject(get("/v1/search", mapOf("q" to query, "cursor" to cursor))))

    @Throws(IOException::class, JSONException::class)
    fun sessionSearch(sessionId: String, query: String, cursor: String? = null): PageResult<ForgeSearchResult> =
        ForgeParsers.searchPage(
            JSONObject(get("/v1/sessions/$sessionId/search", mapOf("q" to query, "cursor" to cursor)))
        )

    fun loadPreferences(): ForgePreferences =
        ForgeParsers.preferences(JSONObject(get("/v1/preferences")))

    fun loadTtsVoices(): List<ForgeTtsVoice> =
        ForgeParsers.ttsVoices(JSONObject(get("/v1/tts/voices")))

    /**
     * Four fields pass through the normalize helpers before sending, and "extra" is always sent as
     * an empty object. The returned preferences are parsed from the server reply, not copied from
     * the argument.
     */
    fun updatePreferences(preferences: ForgePreferences): ForgePreferences {
        val body = JSONObject(
            mapOf(
                "theme" to preferences.theme,
                "ttsEnabled" to preferences.ttsEnabled,
                "sttEnabled" to preferences.sttEnabled,
                "sttProvider" to normalizeSttProvider(preferences.sttProvider),
                "ttsVoice" to normalizeKokoroVoice(preferences.ttsVoice),
                "ttsSpeed" to normalizeTtsSpeed(preferences.ttsSpeed),
                "ttsMode" to normalizeTtsMode(preferences.ttsMode),
                "extra" to JSONObject()
            )
        ).toString()
        return ForgeParsers.preferences(JSONObject(put("/v1/preferences", body)))
    }

    fun loadViewState(): ForgeViewState =
        ForgeParsers.viewState(JSONObject(get("/v1/view-state")))

    fun updateViewState(viewState: ForgeViewState): ForgeViewState {
        // `openTabs` is wrapped in a `JSONArray` so the server receives a JSON list and not the
        // collection's string form.
        val body = JSONObject(
            mapOf(
                "activeSessionId" to viewState.activeSessionId,
                "openTabs" to JSONArray(viewState.openTabs),
                "extra" to JSONObject()
            )
        ).toString()
        return ForgeParsers.viewState(JSONObject(put("/v1/view-state", body)))
    }

    @Throws(IOException::class, JSONException::class)
    fun loadChangedFiles(): List<ChangedFile> =
        ForgeParsers.changedFiles(JSONObject(get("/v1/files")))

    @Throws(IOException::class, JSONException::class)
    fun loadDiff(diffId: String): ForgeDiff =
        ForgeParsers.diff(JSONObject(get("/v1/diffs/$diffId")))

    /**
     * `optString` yields "" when "requestId" is absent, so callers get an empty id rather than an
     * exception.
     */
    fun sendPrompt(sessionId: String, text: String): String {
        val body = JSONObject(mapOf("text" to text)).toString()
        val response = JSONObject(post("/v1/sessions/$sessionId/prompt", body))
        return response.optString("requestId")
    }

    fun createTtsStream(request: ForgeTtsPlaybackRequest): ForgeTtsStream {
        // The request always declares source "android" and chunk index 0, so the whole text is
        // sent as one chunk.
        val body = JSONObject(
            mapOf(
                "source" to "android",
                "sessionId" to request.sessionId,
                "turnId" to request.turnId,
                "chunkIndex" to 0,
                "text" to request.text,
                "voice" to request.voice,
                "speed" to request.speed,
                "mode" to request.mode
            )
        ).toString()
        val response = JSONObject(post("/v1/tts/streams", body))
        val streamId = response.optString("streamId")
        // Missing reply fields fall back to pcm_s16le, 24000 Hz and mono. `optLong` returns 0 when
        // "expiresAt" is absent, and `takeIf` turns that into null. For example, a reply of
        // {"streamId":"s1"} gives socketUrl "/v1/tts/streams/s1/socket".
        return ForgeTtsStream(
            streamId = streamId,
            status = response.optString("status", "created"),
            format = response.optString("format", "pcm_s16le"),
            sampleRate = response.optInt("sampleRate", 24_000),
            channels = response.optInt("channels", 1),
            socketUrl = response.optString("socketUrl").ifBlank { "/v1/tts/streams/$streamId/socket" },
            expiresAt = response.optLong("expiresAt").takeIf { it > 0L }
        )
    }

    /**
     * Posts an empty JSON object because the cancel endpoint takes no fields but still goes
     * through the JSON body helper.
     */
    @Throws(IOException::class, JSONException::class)
    fun cancelTtsStream(streamId: String): String =
        ForgeParsers.ttsStatus(JSONObject(post("/v1/tts/streams/$streamId/cancel", "{}")))

    fun openTtsStreamSocket(stream: ForgeTtsStream, listener: WebSocketListener): WebSocket {
        // Absolute URLs from the server are used as given; relative ones are joined to `baseUrl`.
        val rawUrl = if (
            stream.socketUrl.startsWith("http://") ||
            stream.socketUrl.startsWith("https://") ||
            stream.socketUrl.startsWith("ws://") ||
            stream.socketUrl.startsWith("wss://")
        ) {
            stream.socketUrl
        } else {
            baseUrl + stream.socketUrl
        }
        val wsUrl = rawUrl
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
        val request = Request.Builder()
            .url(wsUrl)
            .build()
        // OkHttp connects in the background and returns at once; open, message, failure and close
        // events reach `listener`.
        return client.newWebSocket(request, listener)
    }

    @Throws(IOException::class, JSONException::class)
    fun createSpeechTranscriptionSession(
        language: String = "en",
        latencyMode: String = "low",
        provider: String = "whisper"
    ): ForgeSttSession {
        // The provider is normalized here too, so the session request and saved preferences use
        // the same form.
        val body = JSONObject(
            mapOf(
                "language" to language,
                "latencyMode" to latencyMode,
                "provider" to normalizeSttProvider(provider)
            )
        ).toString()
        val response = JSONObject(post("/v1/speech/transcription/session", body))
        val sessionUid = response.optString("sessionUid")
        // `language` and `latencyMode` fall back to the values requested. Audio defaults to 16000
        // Hz mono pcm_s16le, and the socket path is built from `sessionUid` when the reply omits
        // it.
        return ForgeSttSession(
            sessionUid = sessionUid,
            providerSessionId = response.optString("providerSessionId"),
            status = response.optString("status", "active"),
            provider = response.optString("provider", "forge-stt"),
            model = response.optString("model"),
            language = response.optString("language", language),
            latencyMode = response.optString("latencyMode", latencyMode),
            transport = response.optString("transport", "websocket_pcm_s16le"),
            format = response.optString("format", "pcm_s16le"),
            sampleRate = response.optInt("sampleRate", 16_000),
            channels = response.optInt("channels", 1),
            socketUrl = response.optString("socketUrl").ifBlank { "/v1/speech/transcription/$sessionUid/socket" },
            expiresAt = response.optLong("expiresAt").takeIf { it > 0L }
        )
    }

    @Throws(IOException::class, JSONException::class)
    fun completeSpeechTranscriptionSession(
        sessionUid: String,
        durationMs: Long,
        finalSegmentCount: Long
    ): String {
        // The duration and final segment count go to the server with a fixed "completed" status;
        // the return value is the server's status, or "" if the reply has none.
        val body = JSONObject(
            mapOf(
                "durationMs" to durationMs,
                "finalSegmentCount" to finalSegmentCount,
                "status" to "completed"
            )
        ).toString()
        val response = JSONObject(post("/v1/speech/transcription/$sessionUid/complete", body))
        return response.optString("status")
    }

    @Throws(IOException::class, JSONException::class)
    fun cancelSpeechTranscriptionSession(
        sessionUid: String,
        errorCode: String = "android_cancel",
        errorMessage: String = "recording canceled"
    ): String {
        // The defaults mark a cancel that starts on the device; callers can pass their own code
        // and message for other failures.
        val body = JSONObject(
            mapOf(
                "errorCode" to errorCode,
                "errorMessage" to errorMessage
            )
        ).toString()
        val response = JSONObject(post("/v1/speech/transcription/$sessionUid/cancel", body))
        return response.optString("status")
    }

    fun openSpeechTranscriptionSocket(
        session: ForgeSttSession,
        listener: WebSocketListener
    ): WebSocket {
        // Resolves and converts the URL with the same rules as `openTtsStreamSocket`.
        val rawUrl = if (
            session.socketUrl.startsWith("http://") ||
            session.socketUrl.startsWith("https://") ||
            session.socketUrl.startsWith("ws://") ||
            session.socketUrl.startsWith("wss://")
        ) {
            session.socketUrl
        } else {
            baseUrl + session.socketUrl
        }
        val wsUrl = rawUrl
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
        val request = Request.Builder().url(wsUrl).build()
        return client.newWebSocket(request, listener)
    }

    @Throws(IOException::class, JSONException::class)
    fun sendTerminalInput(sessionId: String, data: String): Boolean {
        val body = JSONObject(mapOf("data" to data)).toString()
        val response = JSONObject(post("/v1/sessions/$sessionId/terminal/input", body))
        // A reply without "accepted" counts as not accepted.
        return response.optBoolean("accepted", false)
    }

    @Throws(IOException::class)
    private fun get(path: String, query: Map<String, String?> = emptyMap()): String {
        val request = Request.Builder()
            .url(url(path, query))
            .header("accept", "application/json")
            .build()
        // `use` closes the response on every path. 401 and 403 are checked before `isSuccessful`
        // so auth failures get their own exception type, and a null body also raises
        // `IOException`.
        client.newCall(request).execute().use { response ->
            if (response.code == 401 || response.code == 403) throw ForgeAuthDeniedException()
            if (!response.isSuccessful) throw IOException("Forge API returned ${response.code}")
            return response.body?.string() ?: throw IOException("empty Forge response")
        }
    }

    @Throws(IOException::class)
    private fun getAbsolute(url: String): String {
        val request = Request.Builder()
            .url(url)
            .header("accept", "application/json")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Forge update manifest returned ${response.code}")
            return response.body?.string() ?: throw IOException("empty Forge update response")
        }
    }

    @Throws(IOException::class)
    private fun post(path: String, json: String): String =
        requestWithBody(path, json, "POST")

    @Throws(IOException::class)
    private fun put(path: String, json: String): String =
        requestWithBody(path, json, "PUT")

    @Throws(IOException::class)
    private fun delete(path: String): String {
        val request = Request.Builder()
            .url(baseUrl + path)
            .header("accept", "application/json")
            .delete()
            .build()
        client.newCall(request).execute().use { response ->
            if (response.code == 401 || response.code == 403) throw ForgeAuthDeniedException()
            if (!response.isSuccessful) throw IOException("Forge API returned ${response.code}")
            return response.body?.string() ?: throw IOException("empty Forge response")
        }
    }

    @Throws(IOException::class)
    private fun requestWithBody(path: String, json: String, method: String): String {
        val request = Request.Builder()
            .url(baseUrl + path)
            .header("accept", "application/json")
            .method(method, json.toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            if (response.code == 401 || response.code == 403) throw ForgeAuthDeniedException()
            if (!response.isSuccessful) throw IOException("Forge API returned ${response.code}")
            return response.body?.string() ?: throw IOException("empty Forge response")
        }
    }

    private fun url(path: String, query: Map<String, String?>): String {
        // `toHttpUrl` throws `IllegalArgumentException` if the joined URL is malformed. Null
        // values are skipped, so mapOf("q" to "a b", "cursor" to null) yields "?q=a%20b".
        val builder = "$baseUrl$path".toHttpUrl().newBuilder()
        query.forEach { (key, value) ->
            if (value != null) builder.addQueryParameter(key, value)
        }
        return builder.build().toString()
    }

    companion object {
        /**
         * `callTimeout` caps a whole call at 10 seconds, including connect and reading the body.
         * The 5-second connect and 10-second read limits apply within that cap.
         */
        private fun defaultHttpClient() = OkHttpClient.Builder()
            .callTimeout(10L, TimeUnit.SECONDS)
            .connectTimeout(5L, TimeUnit.SECONDS)
            .readTimeout(10L, TimeUnit.SECONDS)
            .build()
    }
}
