// A stand-in for the sherpa-onnx speech library (com.k2fsa.sherpa.onnx), which no registry here
// serves. It loads no model and runs no native code:
// - Vad.compute scores a window by its energy: 1 when its RMS reaches ENERGY_THRESHOLD, else 0.
// - OnlineSpeechDenoiser passes the audio through unchanged; flush has nothing left to give.
// - SpeakerEmbeddingExtractor is never ready, so no voiceprint is ever computed.
// - KeywordSpotter never has frames to decode and OfflineRecognizer decodes nothing, so their
//   results are empty.
// The streams keep no audio, since nothing would read it.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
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

class OnlineStream {
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) = Unit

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
    fun createStream(): OnlineStream = OnlineStream()

    fun isReady(stream: OnlineStream): Boolean = false

    /** Only valid after isReady, which the stand-in never reports. */
    fun compute(stream: OnlineStream): FloatArray = error("The sherpa-onnx stand-in computes no embeddings")

    fun release() = Unit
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
