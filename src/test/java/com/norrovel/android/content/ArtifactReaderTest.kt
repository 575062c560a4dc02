/*
 * Checks ArtifactReader against the stub host's file reads. A 300 KiB file arrives in 128 KiB
 * chunks, a file whose modification time changes between chunks is refused, and a file over 20 MiB
 * or a missing one fails with the errors asserted here. Each test builds a reader from the fixture
 * host's URL, id and secret for the global session. The READ handler records each requested
 * offset, then lets the stub host's readFile answer.
 */
package com.norrovel.android.content

import com.norrovel.android.data.ConnectionSettings
import com.norrovel.android.protocol.SessionFileProtocol
import com.norrovel.android.testing.HostFixture
import com.norrovel.stubhost.HostSettings
import com.norrovel.stubhost.readFile
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArtifactReaderTest {
  private val root = Files.createTempDirectory("files").toFile()

  @get:Rule val fixture = HostFixture(HostSettings(root = root))

  /**
   * A new reader is built for each use, and use closes it afterwards.
   */
  private fun reader() = ArtifactReader(
    ConnectionSettings(fixture.host.url, fixture.host.hostId, fixture.host.secret, ""),
    SessionFileProtocol.GLOBAL_SESSION,
    RuntimeEnvironment.getApplication(),
  )

  @Test
  fun readsChunksAndRefusesAFileThatChangesMeanwhile() {
    val bytes = Random.nextBytes(300 * 1024)
    File(root, "big.bin").writeBytes(bytes)
    File(root, "rewritten.bin").writeBytes(bytes)
    val offsets = mutableListOf<Long>()
    fixture.host.on(SessionFileProtocol.READ) { connection, message ->
      offsets += (message.fields["offset"] as Number).toLong()
      fixture.host.readFile(connection, message)
      // Rewritten in place after each chunk: same size, new modification time.
      if (message.string("path") == "rewritten.bin") File(root, "rewritten.bin").setLastModified(System.currentTimeMillis() + 60_000)
    }
    reader().use { assertArrayEquals(bytes, it.read(ArtifactTarget("big.bin", false))) }
    // A 300 KiB file takes three reads, at 0, 128 and 256 KiB, and the last one carries the
    // remaining 44 KiB.
    assertEquals(listOf(0L, 128 * 1024L, 256 * 1024L), offsets)

    val changed = assertThrows(IllegalArgumentException::class.java) {
      // After the first chunk the modification time moves a minute ahead, so the second chunk no
      // longer matches and the read is refused.
      reader().use { it.read(ArtifactTarget("rewritten.bin", false)) }
    }
    assertEquals("File changed; reopen it", changed.message)
  }

  @Test
  fun refusesFilesOverTwentyMiBAndReportsTheHostsError() {
    // setLength makes the file one byte over 20 MiB without writing any content.
    RandomAccessFile(File(root, "huge.bin"), "rw").use { it.setLength(20L * 1024 * 1024 + 1) }
    reader().use { reader ->
      assertThrows(IllegalArgumentException::class.java) { reader.read(ArtifactTarget("huge.bin", false)) }
      // The host's missing-file error comes back as an IllegalStateException carrying the host's
      // message.
      val missing = assertThrows(IllegalStateException::class.java) { reader.read(ArtifactTarget("gone.md", false)) }
      assertEquals("No such file: gone.md", missing.message)
    }
  }
}
