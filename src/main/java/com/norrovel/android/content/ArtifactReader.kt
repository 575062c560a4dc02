/*
 * Loads a preview file fully into memory, either over HTTPS or through the host's control channel,
 * and caps it at 20 MiB either way. Remote targets use a dedicated OkHttp client that does not
 * follow redirects. Local targets open the socket on the first read, wait for onReady, and then
 * request chunks; onControl matches each reply to its request id in the pending map. A connection
 * failure fails every waiting future, and close() cancels them, so a blocked read ends with an
 * exception instead of hanging.
 */
package com.norrovel.android.content

import android.content.Context
import com.norrovel.android.data.ConnectionSettings
import com.norrovel.android.network.ConnectionState
import com.norrovel.android.network.NorrovelClient
import com.norrovel.android.protocol.ControlMessage
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Shared limit for HTTP downloads and chunked reads: 20,971,520 bytes.
 */
private const val MAX_ARTIFACT_BYTES = 20L * 1024 * 1024
/**
 * Largest data payload accepted in one host reply, 131,072 bytes.
 */
private const val MAX_CHUNK_BYTES = 128 * 1024

class ArtifactReader(
    settings: ConnectionSettings,
    private val sessionId: String,
    context: Context,
) : AutoCloseable, NorrovelClient.Listener {
    /**
     * A CompletableFuture cannot be reset, so once a disconnect fails it, every later local read
     * throws at the wait below.
     */
    private val ready = CompletableFuture<Unit>()
    private val pending = ConcurrentHashMap<String, CompletableFuture<ControlMessage>>()
    private val socket = NorrovelClient(settings, this, context = context.applicationContext)
    private val http =
        OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
    @Volatile
    private var closed = false
    /**
     * Only touched inside synchronized(this), so connect() runs once even when reads overlap.
     */
    private var started = false

    fun read(target: ArtifactTarget): ByteArray {
        check(!closed) { "Preview closed" }
        if (target.remote) {
            require(target.location.startsWith("https://")) { "Only HTTPS content can be previewed" }
            http.newCall(Request.Builder().url(target.location).build()).execute().use { response ->
                if (!response.isSuccessful) error("Preview HTTP ${response.code}; redirects are not followed")
                val body = response.body
                // contentLength() is -1 when the length is unknown, which passes this check; the
                // loop below still enforces the limit.
                require(body.contentLength() <= MAX_ARTIFACT_BYTES) { "File exceeds 20 MiB" }
                body.byteStream().use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(16_384)
                    while (true) {
                        // Lets close() stop a long download between buffer reads.
                        check(!closed)
                        val count = input.read(buffer)
                        if (count < 0) break
                        require(output.size() + count <= MAX_ARTIFACT_BYTES) { "File exceeds 20 MiB" }
                        output.write(buffer, 0, count)
                    }
                    return output.toByteArray()
                }
            }
        }

        synchronized(this) {
            check(!closed)
            if (!started) {
                started = true
                socket.connect()
            }
        }
        // Throws TimeoutException after 15 seconds, or ExecutionException if the connection failed
        // or was closed first.
        ready.get(15, TimeUnit.SECONDS)
        val output = ByteArrayOutputStream()
        var version: String? = null
        var expectedSize: Long? = null
        // Fetch the file chunk by chunk over the control channel, pinning size and version across chunks.
        while (true) {
            check(!closed)
            val requestId = UUID.randomUUID().toString()
            val response = CompletableFuture<ControlMessage>()
            // Registered before sending so that a fast reply reaching onControl is not dropped.
            pending[requestId] = response
            try {
                val fields =
                    buildList {
                        add("t" to "session_file_read")
                        add("requestId" to requestId)
                        add("sessionId" to sessionId)
                        add("path" to target.location)
                        // The offset is the count of bytes received so far, for example 262,144
                        // after two full 128 KiB chunks.
                        add("offset" to output.size())
                        // The first request carries no version; each later one sends the version
                        // from the first reply.
                        version?.let { add("version" to it) }
                    }.toTypedArray()
                check(socket.sendControl(*fields))
                val message = response.get(20, TimeUnit.SECONDS)
                message.string("error")?.let { error(it) }
                val size = (message.fields["size"] as? Number)?.toLong() ?: error("Missing file size")
                // A missing offset becomes -1, which never equals the buffer size, so the check
                // below rejects it.
                val offset = (message.fields["offset"] as? Number)?.toLong() ?: -1L
                val serverVersion = message.string("version") ?: error("Missing file version")
                require(size in 0..MAX_ARTIFACT_BYTES && offset == output.size().toLong())
                require(expectedSize == null || expectedSize == size)
                require(version == null || version == serverVersion) { "File changed; reopen it" }
                version = serverVersion
                expectedSize = size
                val data = message.bytes("data") ?: error("Missing file data")
                // For example, with size 300,000 and 262,144 bytes already held, this chunk may
                // carry at most 37,856 bytes.
                require(data.size <= MAX_CHUNK_BYTES && output.size() + data.size <= size)
                output.write(data)
                if (message.boolean("eof") == true) {
                    require(output.size().toLong() == size)
                    return output.toByteArray()
                }
                // Without this, a non-final empty chunk would repeat the same offset forever.
                require(data.isNotEmpty()) { "Empty file chunk" }
            } finally {
                // A reply that arrives after a timeout or failure finds no entry and is ignored.
                pending.remove(requestId)
            }
        }
    }

    override fun onReady(client: NorrovelClient) {
        ready.complete(Unit)
    }

    override fun onControl(message: ControlMessage) {
        // Results for other sessions or other message types are ignored.
        if (message.type != "session_file_result" || message.string("sessionId") != sessionId) return
        val requestId = message.string("requestId")
        if (requestId != null) pending[requestId]?.complete(message)
    }

    override fun onConnectionState(state: ConnectionState) {
        if (state is ConnectionState.Failed || state == ConnectionState.Disconnected) {
            val error = IllegalStateException("Host disconnected; reopen the preview")
            ready.completeExceptionally(error)
            pending.values.forEach { it.completeExceptionally(error) }
        }
    }

    override fun onPtyOutput(sid: Int, data: ByteArray) = Unit

    /**
     * Shares the lock with the connect block in read, so close cannot fall between the started
     * check and connect().
     */
    @Synchronized
    override fun close() {
        closed = true
        ready.cancel(true)
        pending.values.forEach { it.cancel(true) }
        pending.clear()
        socket.disconnect()
        http.dispatcher.cancelAll()
        // Drops idle pooled connections so no socket outlives the reader.
        http.connectionPool.evictAll()
    }
}
