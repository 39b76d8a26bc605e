// Stand-in for the Forge server, which can't be had here. It serves on 127.0.0.1 every endpoint
// that ForgeApiClient calls, from memory, with what clients sent. It runs no coding agent and no
// speech model: TTS audio is a short tone a word, and STT answers how long and how loud the audio
// it heard was. Settings (system properties): forge.stub.port (default 8765), forge.stub.workspace
// (a folder whose files are the changed files), forge.stub.update (the file that the update
// manifest offers), forge.stub.deny=true (every API call answers 401).
package forge.standin

import com.braronex.forge.FORGE_PROTOCOL_VERSION
import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

class ForgeStandInServer(
    private val workspace: File? = null,
    private val updateFile: File? = null,
    private val denyAuth: Boolean = false,
) : Dispatcher() {
    private val server = MockWebServer()
    private val sessions = LinkedHashMap<String, JSONObject>()
    private val events = HashMap<String, MutableList<JSONObject>>()
    private val ttsTexts = HashMap<String, String>()
    private var preferences = JSONObject()
    private var viewState = JSONObject()
    private var nextId = 0

    /** Starts on 127.0.0.1 and returns the server's URL, with no trailing slash. */
    fun start(port: Int = 0): String {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return url("")
    }

    fun stop() = server.shutdown()

    private fun url(path: String) = server.url("/").toString().trimEnd('/') + path

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val requestUrl = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val route = "${request.method} ${requestUrl.encodedPath}"
        val id = requestUrl.pathSegments.getOrNull(2).orEmpty()
        if (denyAuth && route.contains(" /v1/")) return MockResponse().setResponseCode(401)
        val body = request.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val cursor = requestUrl.queryParameter("cursor")?.toIntOrNull() ?: 0
        val query = requestUrl.queryParameter("q").orEmpty()
        fun matches(pattern: String) = Regex(pattern.replace("*", "[^/]+")).matches(route)
        return when {
            matches("GET /v1/config") -> json(
                JSONObject()
                    .put("protocolVersion", FORGE_PROTOCOL_VERSION)
                    .put("safeMode", false)
                    .put("capabilities", JSONArray(listOf("sessions", "terminal", "tts", "stt", "updates"))),
            )
            matches("GET /v1/sessions") -> json(page(sessions.values.toList(), cursor, 20))
            matches("POST /v1/sessions") -> {
                val session = JSONObject()
                    .put("id", "s${++nextId}")
                    .put("title", body.optString("title"))
                    .put("kind", body.optString("kind", "codex_workspace"))
                    .put("status", "idle")
                sessions[session.getString("id")] = session
                events[session.getString("id")] = mutableListOf()
                json(JSONObject().put("session", session))
            }
            matches("DELETE /v1/sessions/*") -> sessions.remove(id)?.let { session ->
                events.remove(id)
                json(JSONObject().put("session", session.put("status", "closed")))
            } ?: MockResponse().setResponseCode(404)
            matches("GET /v1/sessions/*/replay") -> events[id]?.let { json(page(it, cursor, 100)) } ?: MockResponse().setResponseCode(404)
            matches("POST /v1/sessions/*/prompt") -> record(id) { sequence ->
                JSONObject().put("type", "codex.event").put("sequence", sequence)
                    .put("codex", JSONObject().put("kind", "user_message").put("text", body.optString("text")))
            }?.let { json(JSONObject().put("requestId", "req-$id-$it")) } ?: MockResponse().setResponseCode(404)
            matches("POST /v1/sessions/*/terminal/input") -> record(id) { sequence ->
                JSONObject().put("type", "terminal.output").put("sequence", sequence).put("data", body.optString("data"))
            }?.let { json(JSONObject().put("accepted", true)) } ?: MockResponse().setResponseCode(404)
            matches("GET /v1/search") -> json(page(search(sessions.keys, query), cursor, 20))
            matches("GET /v1/sessions/*/search") -> json(page(search(listOf(id), query), cursor, 20))
            matches("GET /v1/preferences") -> json(preferences)
            matches("PUT /v1/preferences") -> json(body.also { preferences = it })
            matches("GET /v1/view-state") -> json(viewState)
            matches("PUT /v1/view-state") -> json(body.also { viewState = it })
            matches("GET /v1/tts/voices") -> json(
                JSONObject().put("voices", JSONArray(listOf("af_heart", "af_bella", "am_adam", "bf_emma", "bm_george").map { JSONObject().put("id", it) })),
            )
            matches("GET /v1/files") -> json(JSONObject().put("items", JSONArray(workspaceFiles().mapIndexed { index, file ->
                JSONObject().put("path", relative(file)).put("status", "added").put("diffId", "d$index").put("tooLarge", file.length() > MAX_DIFF_BYTES)
            })))
            matches("GET /v1/diffs/*") -> workspaceFiles().getOrNull(id.removePrefix("d").toIntOrNull() ?: -1)?.let { file ->
                val tooLarge = file.length() > MAX_DIFF_BYTES
                val diff = if (tooLarge) "" else file.readLines().let { lines ->
                    "--- /dev/null\n+++ b/${relative(file)}\n@@ -0,0 +1,${lines.size} @@\n" + lines.joinToString("") { "+$it\n" }
                }
                json(JSONObject().put("diffId", id).put("path", relative(file)).put("tooLarge", tooLarge).put("unifiedDiff", diff))
            } ?: MockResponse().setResponseCode(404)
            matches("GET /updates/latest.json") -> json(updateManifest())
            matches("GET /updates/*") && updateFile?.name == requestUrl.pathSegments.last() -> MockResponse()
                .setHeader("content-type", "application/vnd.android.package-archive")
                .setBody(Buffer().write(updateFile!!.readBytes()))
            matches("POST /v1/tts/streams") -> {
                val streamId = "t${++nextId}"
                ttsTexts[streamId] = body.optString("text")
                json(
                    JSONObject().put("streamId", streamId).put("status", "created").put("format", "pcm_s16le")
                        .put("sampleRate", TTS_SAMPLE_RATE).put("channels", 1).put("socketUrl", "/v1/tts/streams/$streamId/socket"),
                )
            }
            matches("POST /v1/tts/streams/*/cancel") -> json(JSONObject().put("status", "canceled"))
            matches("GET /v1/tts/streams/*/socket") ->
                MockResponse().withWebSocketUpgrade(TtsSocket(ttsTexts.remove(requestUrl.pathSegments[3]).orEmpty()))
            matches("POST /v1/speech/transcription/session") -> {
                val uid = "stt${++nextId}"
                json(
                    JSONObject().put("sessionUid", uid).put("status", "active").put("provider", body.optString("provider"))
                        .put("language", body.optString("language")).put("sampleRate", STT_SAMPLE_RATE).put("channels", 1)
                        .put("socketUrl", "/v1/speech/transcription/$uid/socket"),
                )
            }
            matches("POST /v1/speech/transcription/*/complete") -> json(JSONObject().put("status", "completed"))
            matches("POST /v1/speech/transcription/*/cancel") -> json(JSONObject().put("status", "canceled"))
            matches("GET /v1/speech/transcription/*/socket") -> MockResponse().withWebSocketUpgrade(SttSocket())
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(value: JSONObject) = MockResponse().setHeader("content-type", "application/json").setBody(value.toString())

    private fun page(items: List<JSONObject>, cursor: Int, size: Int): JSONObject {
        val next = (cursor + size).takeIf { it < items.size }
        return JSONObject().put("items", JSONArray(items.drop(cursor).take(size))).put("nextCursor", next?.toString() ?: "")
    }

    /** Appends an event with the session's next sequence; null for an unknown session. */
    private fun record(sessionId: String, event: (Int) -> JSONObject): Int? {
        val list = events[sessionId] ?: return null
        val sequence = list.size + 1
        list += event(sequence)
        return sequence
    }

    private fun search(sessionIds: Collection<String>, query: String): List<JSONObject> =
        sessionIds.flatMap { sessionId ->
            events[sessionId].orEmpty().mapNotNull { event ->
                val text = event.optJSONObject("codex")?.optString("text") ?: event.optString("data")
                if (query.isBlank() || !text.contains(query, ignoreCase = true)) return@mapNotNull null
                JSONObject().put("sessionId", sessionId).put("sequence", event.getInt("sequence"))
                    .put("title", sessions[sessionId]?.optString("title")).put("snippet", text)
            }
        }

    private fun workspaceFiles(): List<File> =
        workspace?.walkTopDown()?.filter { it.isFile }?.sortedBy { it.path }?.toList().orEmpty()

    private fun relative(file: File) = file.relativeTo(workspace!!).path

    private fun updateManifest(): JSONObject {
        val file = updateFile?.takeIf { it.isFile }
        val android = JSONObject()
            .put("platform", "android")
            .put("label", "Forge Android")
            .put("version", System.getProperty("forge.stub.updateVersion", "0.1.20"))
            .put("versionCode", Integer.getInteger("forge.stub.updateVersionCode", 21))
            .put("available", file != null)
        if (file != null) {
            val bytes = file.readBytes()
            android
                .put("downloadUrl", url("/updates/${file.name}"))
                .put("checksumSha256", MessageDigest.getInstance("SHA-256").digest(bytes).toByteString().hex())
                .put("sizeBytes", bytes.size)
                .put("contentType", "application/vnd.android.package-archive")
                .put("releaseNotes", JSONArray(listOf("Stand-in release of ${file.name}")))
        }
        return JSONObject().put("schemaVersion", "forge.update.v1").put("current", JSONObject().put("android", android))
    }

    /** Sends one PCM frame a word of the text (a tone whose pitch follows the word's length), then closes. */
    private class TtsSocket(private val text: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            text.split(Regex("\\s+")).filter { it.isNotBlank() }.forEach { word ->
                val samples = TTS_SAMPLE_RATE / 5
                val frequency = 220.0 + 40.0 * (word.length % 10)
                val frame = ByteBuffer.allocate(20 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
                frame.put("FTS1".toByteArray()).position(16)
                frame.putInt(samples)
                repeat(samples) { frame.putShort((8000 * sin(2 * PI * frequency * it / TTS_SAMPLE_RATE)).toInt().toShort()) }
                webSocket.send(frame.array().toByteString())
            }
            webSocket.close(1000, "done")
        }
    }

    /** Answers the PCM it receives with stt.partial messages; the last, final, when the client ends. */
    private class SttSocket : WebSocketListener() {
        private var samples = 0L
        private var squares = 0.0
        private var reported = 0L

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val pcm = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            while (pcm.hasRemaining()) {
                val sample = pcm.get().toDouble()
                squares += sample * sample
                samples++
            }
            // A partial every half second of audio.
            if (samples - reported >= STT_SAMPLE_RATE / 2) {
                reported = samples
                webSocket.send(partial(false).toString())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.send(partial(true).toString())
            webSocket.close(1000, null)
        }

        private fun partial(isFinal: Boolean): JSONObject {
            val seconds = samples.toDouble() / STT_SAMPLE_RATE
            val level = if (samples == 0L) 0.0 else sqrt(squares / samples) / 32768.0
            val text = "heard %.1f s at level %d%%".format(Locale.ROOT, seconds, (level * 100).toInt())
            return JSONObject().put("type", "stt.partial").put("text", text).put("isFinal", isFinal)
        }
    }

    companion object {
        const val TTS_SAMPLE_RATE = 24_000
        const val STT_SAMPLE_RATE = 16_000
        const val MAX_DIFF_BYTES = 64 * 1024
    }
}

fun main() {
    val server = ForgeStandInServer(
        workspace = System.getProperty("forge.stub.workspace")?.let(::File),
        updateFile = System.getProperty("forge.stub.update")?.let(::File),
        denyAuth = System.getProperty("forge.stub.deny") == "true",
    )
    val url = server.start(Integer.getInteger("forge.stub.port", 8765))
    println("Forge stand-in server at $url (update manifest: $url/updates/latest.json)")
    Thread.currentThread().join()
}
