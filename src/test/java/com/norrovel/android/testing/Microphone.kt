package com.norrovel.android.testing

import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Feeds Robolectric's AudioRecord one second of a loud 16 kHz tone, then silence, at about eight
 * times real time; with a period (in samples), the tone comes again at the start of each period.
 */
fun speak(period: Int = Int.MAX_VALUE) {
  val position = AtomicInteger()
  ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
      Thread.sleep(4)
      for (i in 0 until sizeInShorts) {
        val n = position.getAndIncrement()
        audioData[offsetInShorts + i] = if (n % period < 16_000) (sin(n * 0.17) * 8000).toInt().toShort() else 0
      }
      return sizeInShorts
    }
  })
}
