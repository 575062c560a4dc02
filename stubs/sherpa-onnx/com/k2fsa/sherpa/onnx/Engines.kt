// A stand-in for the sherpa-onnx speech library (com.k2fsa.sherpa.onnx), which no registry here
// serves. It loads no model and runs no native code:
// - Vad.compute scores a window by its energy: 1 when its RMS reaches ENERGY_THRESHOLD, else 0.
// - OnlineSpeechDenoiser passes the audio through unchanged; flush has nothing left to give.
// - SpeakerEmbeddingExtractor gives a voiceprint from the spectrum's shape: the log energy of
//   32 bands (Goertzel filters, 100 Hz to about 3.4 kHz, over 32 ms windows) less their mean,
//   once half a second of audio has come in.
// - KeywordSpotter never has frames to decode and OfflineRecognizer decodes nothing, so their
//   results are empty.
// Only the extractor's streams keep their audio, since nothing else would read it.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt

class Vad(
    assets: AssetManager?,
    val config: VadModelConfig,
) {
    fun compute(samples: FloatArray): Float {
        if (samples.isEmpty()) return 0f
        var sum = 0.0
        for (sample in samples) sum += sample.toDouble() * sample
        return if (sqrt(sum / samples.size) >= ENERGY_THRESHOLD) 1f else 0f
    }

    /** The energy score keeps no state between windows. */
    fun reset() = Unit

    fun release() = Unit

    private companion object {
        /** About -36 dBFS: quiet speech near the phone passes, room noise does not. */
        const val ENERGY_THRESHOLD = 0.015
    }
}

class OnlineStream internal constructor(private val keepsAudio: Boolean = false) {
    /** The 16 kHz audio given so far, when this stream keeps it. */
    internal var audio = FloatArray(0)
        private set

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        if (keepsAudio) audio += samples
    }

    fun inputFinished() = Unit

    fun release() = Unit
}

class OfflineStream {
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) = Unit

    fun release() = Unit
}

class DenoisedAudio(
    val samples: FloatArray,
    val sampleRate: Int,
)

class OnlineSpeechDenoiser(
    assets: AssetManager?,
    val config: OnlineSpeechDenoiserConfig,
) {
    fun run(samples: FloatArray, sampleRate: Int): DenoisedAudio = DenoisedAudio(samples, sampleRate)

    fun flush(): DenoisedAudio = DenoisedAudio(FloatArray(0), 16_000)

    fun reset() = Unit

    fun release() = Unit
}

class SpeakerEmbeddingExtractor(
    assets: AssetManager?,
    val config: SpeakerEmbeddingExtractorConfig,
) {
    fun createStream(): OnlineStream = OnlineStream(keepsAudio = true)

    fun isReady(stream: OnlineStream): Boolean = stream.audio.size >= MIN_SAMPLES

    fun compute(stream: OnlineStream): FloatArray {
        val audio = stream.audio
        val logs = DoubleArray(BANDS) { band ->
            val coefficient = 2 * cos(2 * PI * 100.0 * 1.12.pow(band) / 16_000)
            var energy = 0.0
            var start = 0
            while (start + WINDOW <= audio.size) {
                var previous = 0.0
                var beforePrevious = 0.0
                for (index in start until start + WINDOW) {
                    val current = audio[index] + coefficient * previous - beforePrevious
                    beforePrevious = previous
                    previous = current
                }
                energy += previous * previous + beforePrevious * beforePrevious - coefficient * previous * beforePrevious
                start += WINDOW
            }
            ln(energy + 1e-6)
        }
        val mean = logs.average()
        return FloatArray(BANDS) { (logs[it] - mean).toFloat() }
    }

    fun release() = Unit

    private companion object {
        const val BANDS = 32
        const val WINDOW = 512
        const val MIN_SAMPLES = 8_000
    }
}

class KeywordSpotterResult(
    val keyword: String,
)

class KeywordSpotter(
    assets: AssetManager?,
    val config: KeywordSpotterConfig,
) {
    fun createStream(keywords: String): OnlineStream = OnlineStream()

    fun isReady(stream: OnlineStream): Boolean = false

    fun decode(stream: OnlineStream) = Unit

    fun getResult(stream: OnlineStream): KeywordSpotterResult = KeywordSpotterResult("")

    fun reset(stream: OnlineStream) = Unit

    fun release() = Unit
}

class OfflineRecognizerResult(
    val text: String,
)

class OfflineRecognizer(
    val config: OfflineRecognizerConfig,
) {
    fun createStream(): OfflineStream = OfflineStream()

    fun decode(stream: OfflineStream) = Unit

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult("")

    fun release() = Unit
}
