/*
 * Turns a bounded block of 16-bit PCM into text using a sherpa-onnx offline recognizer with a
 * SenseVoice int8 model and a token list read from the given directory. Language is set to
 * automatic detection and inverse text normalization is on. Each decode call opens a fresh stream,
 * feeds the whole block at once, decodes it, returns the trimmed result and releases the stream,
 * so no audio carries over between calls. The recognizer lives until close.
 */
package com.norrovel.android.brain

import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import com.k2fsa.sherpa.onnx.OfflineStream

import java.io.File

internal class LocalBoundarySpeechDecoder(directory: File) : AutoCloseable {
    private val recognizer = OfflineRecognizer(
        config = OfflineRecognizerConfig(
            featConfig = FeatureConfig(
                sampleRate = OnDeviceVoiceModels.SAMPLE_RATE,
                featureDim = 80
            ),
            modelConfig = OfflineModelConfig(
                senseVoice = OfflineSenseVoiceModelConfig(
                    model = File(directory, "model.int8.onnx").absolutePath,
                    language = "auto",
                    useInverseTextNormalization = true
                ),
                tokens = File(directory, "tokens.txt").absolutePath,
                numThreads = 1,
                provider = "cpu"
            )
        )
    )

    fun decode(samples: ShortArray): String {
        // Rejects input over 240_000 samples, which is 15 s at 16 kHz. The boundary monitor's
        // windows are at most 80_000 samples.
        require(samples.size <= 240_000) {
            "Local boundary audio must be bounded"
        }
        val stream: OfflineStream = recognizer.createStream()
        return try {
            stream.acceptWaveform(
                FloatArray(samples.size) { index -> samples[index] / 32768f },
                OnDeviceVoiceModels.SAMPLE_RATE
            )
            recognizer.decode(stream)
            recognizer.getResult(stream).text.trim()
        } finally {
            // The stream is released even if decoding throws, so each call frees what it created.
            stream.release()
        }
    }

    override fun close() {
        recognizer.release()
    }
}
