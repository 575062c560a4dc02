package com.norrovel.stubhost

import java.io.File
import java.io.InputStream
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

/**
 * The monitor and phone tools part. A phone that sends peer_register (the app's background
 * monitor) is the registered phone, with the capabilities it names; each phone_action_event it
 * sends is kept and answered with phone_action_event_ack {eventId}.
 *
 * The person at the desktop sends the phone a tool_request {id, tool, args} and gets its
 * tool_response {id, ok, exit, stdout, stderr, data, error} through requestTool (tests), or by
 * typing a line on the stand-in's standard input:
 *   tool <tool> <JSON args>   e.g. tool phone.actions.submit {"action":"todo.create","title":"Milk"}
 *   apk <path>                sends an APK (artifact.apk.begin, append, commit) and installs it
 *   asset <actionId> <assetId> <file>   reads a selected photo (phone.asset.read) into file
 * The tools: phone.actions.submit / status / cancel (args as PhoneActionRequest.fromArgs takes
 * them; submit fills in actionId, requestId, callId and toolResultId when missing),
 * artifact.apk.begin / append / commit / delete, android.packageInstaller.install / status {id},
 * phone.asset.read / delete. The encrypted ones go through ArtifactSender.
 */
fun StandInHost.installTools() {
  on("peer_register") { connection, message ->
    connection.state[PEER] = message.stringList("capabilities")
    tools().phone = connection
  }
  on("phone_action_event") { connection, message ->
    tools().events += message.fields
    connection.send("t" to "phone_action_event_ack", "eventId" to message.string("eventId"))
  }
  on("tool_response") { _, message ->
    tools().pending.remove(message.string("id"))?.complete(message.fields)
  }
  onClose { connection ->
    val tools = tools()
    if (tools.phone == connection) tools.phone = null
  }
}

/** The capabilities the registered phone named, or null while no phone is registered. */
@Suppress("UNCHECKED_CAST")
fun StandInHost.phoneCapabilities(): List<String>? = tools().phone?.state?.get(PEER) as? List<String>

/** Every phone_action_event received (each was acknowledged), oldest first. */
fun StandInHost.phoneEvents(): List<Map<String, Any?>> = tools().events.toList()

/**
 * Sends a tool_request to the registered phone; completes with the tool_response's fields, or
 * exceptionally when no phone is registered.
 */
fun StandInHost.requestTool(tool: String, args: Map<String, Any?>): CompletableFuture<Map<String, Any?>> {
  val tools = tools()
  val result = CompletableFuture<Map<String, Any?>>()
  val phone = tools.phone ?: return result.apply { completeExceptionally(IllegalStateException("No phone is registered")) }
  val id = "tool-${tools.nextId.incrementAndGet()}"
  val filled = if (tool == "phone.actions.submit") {
    listOf("actionId", "requestId", "callId", "toolResultId").associateWith { "$it-$id" } + args
  } else {
    args
  }
  tools.pending[id] = result
  phone.send("t" to "tool_request", "id" to id, "tool" to tool, "args" to filled)
  return result
}

/**
 * Sends file to the phone as artifact id (artifact.apk.begin, append, commit), then asks it to
 * install the committed APK; completes with the install's tool_response.
 */
fun StandInHost.uploadApk(file: File, id: String): CompletableFuture<Map<String, Any?>> {
  val bytes = file.readBytes()
  val sender = ArtifactSender()
  val begin = mapOf(
    "id" to id,
    "name" to file.name,
    "size" to bytes.size,
    "sha256" to MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) },
    "mime" to "application/vnd.android.package-archive",
    "senderPublicKey" to sender.publicKey,
    "salt" to sender.salt,
  )
  return requestTool("artifact.apk.begin", begin).thenCompose { began ->
    val data = succeeded(began)
    sender.agree(data["receiverPublicKey"] as String)
    val chunk = (data["chunkBytes"] as Number).toInt()
    var step = CompletableFuture.completedFuture(began)
    for (offset in bytes.indices step chunk) {
      val piece = bytes.copyOfRange(offset, minOf(offset + chunk, bytes.size))
      step = step.thenCompose {
        succeeded(it)
        requestTool("artifact.apk.append", mapOf("id" to id, "offset" to offset) + sender.encrypt(id, offset.toLong(), piece))
      }
    }
    step
  }.thenCompose { succeeded(it); requestTool("artifact.apk.commit", mapOf("id" to id)) }
    .thenCompose { succeeded(it); requestTool("android.packageInstaller.install", mapOf("id" to id)) }
}

/** Reads a selected photo from the phone (phone.asset.read, chunk by chunk) and decrypts it. */
fun StandInHost.readAsset(actionId: String, assetId: String, offset: Long = 0, read: ByteArray = ByteArray(0)): CompletableFuture<ByteArray> {
  val sender = ArtifactSender()
  val args = mapOf(
    "actionId" to actionId, "assetId" to assetId, "offset" to offset,
    "clientPublicKey" to sender.publicKey, "salt" to sender.salt,
  )
  return requestTool("phone.asset.read", args).thenCompose { response ->
    val data = succeeded(response)
    sender.agree(data["phonePublicKey"] as String)
    val bytes = read + sender.decrypt(assetId, offset, data)
    if (data["eof"] == true) CompletableFuture.completedFuture(bytes)
    else readAsset(actionId, assetId, (data["nextOffset"] as Number).toLong(), bytes)
  }
}

/** Runs the desktop's lines (the commands above) from input on a daemon thread, printing each answer. */
@Suppress("UNCHECKED_CAST")
fun StandInHost.readDesktopInput(input: InputStream) {
  thread(isDaemon = true, name = "stand-in-desktop") {
    input.bufferedReader().lineSequence().forEach { line ->
      val words = line.trim().split(Regex("\\s+"), limit = 3)
      val answer = runCatching {
        when (words[0]) {
          "tool" -> requestTool(words[1], words.getOrNull(2)?.let { JsonReader(it).read() as Map<String, Any?> }.orEmpty()).get()
          "apk" -> uploadApk(File(words[1]), "apk-${System.currentTimeMillis()}").get()
          "asset" -> {
            val (assetId, file) = words[2].split(Regex("\\s+"))
            File(file).writeBytes(readAsset(words[1], assetId).get())
            "wrote $file"
          }
          "" -> return@forEach
          else -> "Commands: tool <tool> <JSON args> | apk <path> | asset <actionId> <assetId> <file>"
        }
      }.getOrElse { it.cause?.message ?: it.message }
      println(answer)
    }
  }
}

/**
 * The desktop's side of the phone's PeerArtifactCrypto: an ECDH P-256 key pair and a 32-byte salt
 * sent as Base64, HKDF-SHA256 ("norrovel-artifact-v1") to an AES-GCM key once the phone's public
 * key is known, and each chunk bound to its artifact id, offset and length.
 */
class ArtifactSender {
  private val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
    .generateKeyPair()
  private val saltBytes = ByteArray(32).also(SecureRandom()::nextBytes)
  private lateinit var key: ByteArray
  val publicKey: String = Base64.getEncoder().encodeToString(pair.public.encoded)
  val salt: String = Base64.getEncoder().encodeToString(saltBytes)

  fun agree(phonePublicKey: String) {
    val phone = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(phonePublicKey)))
    val shared = KeyAgreement.getInstance("ECDH").run {
      init(pair.private)
      doPhase(phone, true)
      generateSecret()
    }
    key = hmac(hmac(saltBytes, shared), "norrovel-artifact-v1".toByteArray() + 1.toByte())
  }

  fun encrypt(id: String, offset: Long, plain: ByteArray): Map<String, Any> {
    val iv = ByteArray(12).also(SecureRandom()::nextBytes)
    val sealed = cipher(Cipher.ENCRYPT_MODE, iv, id, offset, plain.size).doFinal(plain)
    val encoder = Base64.getEncoder()
    return mapOf("iv" to encoder.encodeToString(iv), "ciphertext" to encoder.encodeToString(sealed), "plainBytes" to plain.size)
  }

  fun decrypt(id: String, offset: Long, chunk: Map<String, Any?>): ByteArray {
    val decoder = Base64.getDecoder()
    return cipher(Cipher.DECRYPT_MODE, decoder.decode(chunk["iv"] as String), id, offset, (chunk["plainBytes"] as Number).toInt())
      .doFinal(decoder.decode(chunk["ciphertext"] as String))
  }

  private fun cipher(mode: Int, iv: ByteArray, id: String, offset: Long, length: Int) =
    Cipher.getInstance("AES/GCM/NoPadding").apply {
      init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
      updateAAD("norrovel-artifact-v1:$id:$offset:$length".toByteArray())
    }

  private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
    Mac.getInstance("HmacSHA256").run {
      init(SecretKeySpec(key, "HmacSHA256"))
      doFinal(data)
    }
}

/** The data of a successful tool_response; a failed one throws its error. */
@Suppress("UNCHECKED_CAST")
private fun succeeded(response: Map<String, Any?>): Map<String, Any?> {
  check(response["ok"] == true) { response["error"]?.toString() ?: "The tool failed" }
  return response["data"] as? Map<String, Any?> ?: emptyMap()
}

/** Reads one JSON value: the stand-in runs by hand without org.json (android-all). */
private class JsonReader(private val text: String) {
  private var at = 0

  fun read(): Any? {
    skip()
    val value = when (text[at]) {
      '{' -> items('}') { string().also { skip(); check(text[at++] == ':') { "Expected : at $at" } } to read() }.toMap()
      '[' -> items(']') { read() }
      '"' -> string()
      else -> {
        val start = at
        while (at < text.length && (text[at].isLetterOrDigit() || text[at] in "+-.")) at++
        when (val word = text.substring(start, at)) {
          "true" -> true
          "false" -> false
          "null" -> null
          else -> word.toIntOrNull() ?: word.toLongOrNull() ?: word.toDouble()
        }
      }
    }
    skip()
    return value
  }

  private fun <T> items(end: Char, item: () -> T): List<T> {
    val items = mutableListOf<T>()
    at++
    skip()
    if (text[at] == end) return items.also { at++ }
    while (true) {
      skip()
      items += item()
      val next = text[at++]
      if (next == end) return items
      check(next == ',') { "Expected , or $end at $at" }
    }
  }

  private fun string(): String {
    val out = StringBuilder()
    at++
    while (true) {
      when (val c = text[at++]) {
        '"' -> return out.toString()
        '\\' -> out.append(
          when (val escaped = text[at++]) {
            'n' -> '\n'
            't' -> '\t'
            'u' -> text.substring(at, at + 4).toInt(16).toChar().also { at += 4 }
            else -> escaped
          },
        )
        else -> out.append(c)
      }
    }
  }

  private fun skip() {
    while (at < text.length && text[at].isWhitespace()) at++
  }
}

private const val PEER = "peerCapabilities"

/** What this part keeps per host. */
private class Tools {
  @Volatile var phone: Connection? = null
  val events = CopyOnWriteArrayList<Map<String, Any?>>()
  val pending = ConcurrentHashMap<String, CompletableFuture<Map<String, Any?>>>()
  val nextId = AtomicInteger()
}

private val toolsByHost = ConcurrentHashMap<StandInHost, Tools>()

private fun StandInHost.tools(): Tools = toolsByHost.getOrPut(this) { Tools() }
