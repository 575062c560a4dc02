package com.norrovel.stubrelease

import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/**
 * A plain stand-in for the release server at https://norrovel.example (the app's RELEASE_ORIGIN),
 * which is another program that these machines lack. It is reached as the app's OkHttp reaches
 * any server behind the JVM's proxy settings (https.proxyHost/https.proxyPort): a proxy on
 * 127.0.0.1 that takes only CONNECT norrovel.example:443, then answers TLS itself with a
 * self-signed certificate for that name, made at start with the JDK's keytool. trustStore holds
 * that certificate; properties() names the JVM settings that route to it and trust it.
 *
 * Over TLS it answers one HTTP/1.1 GET per connection, then closes:
 * - /downloads/manifest.json: {schema: 1, android: {version, versionCode, minSdk, url, size,
 *   sha256}}, read from the APK file it was given at the time of the request: version, code and
 *   minSdk from `aapt dump badging`, size and SHA-256 from its bytes, url
 *   /download/norrovel-<version>.apk;
 * - that url: the file's bytes as they are at the time of the request;
 * - anything else: 404.
 */
class StandInRelease(private val apk: File, private val directory: File) {
  val trustStore = File(directory, "release-trust.p12")
  private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
  private lateinit var tls: SSLContext

  fun start(): StandInRelease {
    val keys = keyStore(File(directory, "release-tls.p12"), "tls", HOST)
    KeyStore.getInstance("PKCS12").apply {
      load(null, null)
      setCertificateEntry(HOST, keys.getCertificate("tls"))
      trustStore.outputStream().use { store(it, PASSWORD.toCharArray()) }
    }
    val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
      .apply { init(keys, PASSWORD.toCharArray()) }.keyManagers
    tls = SSLContext.getInstance("TLS").apply { init(managers, null, null) }
    thread(isDaemon = true, name = "release-proxy") {
      while (!server.isClosed) {
        val socket = runCatching { server.accept() }.getOrNull() ?: break
        thread(isDaemon = true) { socket.use { runCatching { serve(it) } } }
      }
    }
    return this
  }

  fun stop() = server.close()

  /** The JVM properties that send https through this proxy and trust its certificate. */
  fun properties(): Map<String, String> = mapOf(
    "https.proxyHost" to "127.0.0.1",
    "https.proxyPort" to server.localPort.toString(),
    "javax.net.ssl.trustStore" to trustStore.path,
    "javax.net.ssl.trustStorePassword" to PASSWORD,
    "javax.net.ssl.trustStoreType" to "PKCS12",
  )

  private fun serve(socket: Socket) {
    val connect = readHead(socket.getInputStream()).substringBefore("\r\n")
    if (connect.split(" ").take(2) != listOf("CONNECT", "$HOST:443")) {
      socket.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray())
      return
    }
    socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
    val secure = tls.socketFactory.createSocket(socket, HOST, 443, true) as SSLSocket
    secure.useClientMode = false
    secure.use {
      val path = readHead(it.inputStream).substringBefore("\r\n").split(" ").getOrNull(1)
      val bytes = apk.readBytes()
      val badging = command("aapt", "dump", "badging", apk.path)
      fun field(pattern: String) = checkNotNull(Regex(pattern).find(badging)) { pattern }.groupValues[1]
      val version = field("versionName='([^']*)'")
      val url = "/download/norrovel-$version.apk"
      val (type, body) = when (path) {
        "/downloads/manifest.json" -> "application/json" to """
          {"schema": 1, "android": {"version": "$version", "versionCode": ${field("versionCode='(\\d+)'")},
           "minSdk": ${field("sdkVersion:'(\\d+)'")}, "url": "$url", "size": ${bytes.size},
           "sha256": "${sha256(bytes)}"}}
        """.trimIndent().toByteArray()
        url -> "application/vnd.android.package-archive" to bytes
        else -> null to ByteArray(0)
      }
      val status = if (type == null) "404 Not Found" else "200 OK"
      it.outputStream.write(
        ("HTTP/1.1 $status\r\nContent-Type: ${type ?: "text/plain"}\r\nContent-Length: ${body.size}\r\n" +
          "Connection: close\r\n\r\n").toByteArray() + body,
      )
      it.outputStream.flush()
    }
  }

  companion object {
    const val HOST = "norrovel.example"
    const val PASSWORD = "stand-in"
  }
}

/** A request's or CONNECT's head, up to its blank line, read byte by byte so nothing past it is taken. */
private fun readHead(input: InputStream): String {
  val head = StringBuilder()
  while (!head.endsWith("\r\n\r\n")) {
    val byte = input.read()
    check(byte >= 0 && head.length < 16_384) { "bad request head" }
    head.append(byte.toChar())
  }
  return head.toString()
}

private fun sha256(bytes: ByteArray) =
  MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Runs a command, failing with its output unless it exits 0; returns its output. */
fun command(vararg command: String): String {
  val process = ProcessBuilder(*command).redirectErrorStream(true).start()
  val output = process.inputStream.bufferedReader().readText()
  check(process.waitFor() == 0) { "${command.first()} failed: $output" }
  return output
}

/**
 * A new PKCS12 key store at file (password PASSWORD) with an RSA key pair under alias and a
 * self-signed certificate for the DNS name name, made with the JDK's keytool.
 */
fun keyStore(file: File, alias: String, name: String): KeyStore {
  file.delete()
  command(
    "keytool", "-genkeypair", "-keystore", file.path, "-storetype", "PKCS12", "-storepass", StandInRelease.PASSWORD,
    "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=$name",
    "-ext", "SAN=dns:$name",
  )
  return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, StandInRelease.PASSWORD.toCharArray()) } }
}
