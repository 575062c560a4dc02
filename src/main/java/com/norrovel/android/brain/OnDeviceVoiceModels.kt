/*
 * Loads the on-device audio models from app assets: a speech-probability VAD, a speaker embedding
 * extractor, a streaming GTCRN denoiser, and a second VAD that scores the denoised audio. Each
 * converts 16-bit PCM to floats by dividing by 32768. In the denoise path, raw samples go into the
 * denoiser, StreamingDenoisedFrames regroups its output into 512-sample frames, and the clean VAD
 * scores each frame. resetCleanVad resets those three parts together, and close releases every
 * model.
 */
package com.norrovel.android.brain

import android.content.Context

import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiserGtcrnModelConfig
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiserModelConfig
import com.k2fsa.sherpa.onnx.OnlineSpeechDenoiser
import com.k2fsa.sherpa.onnx.OnlineSpeechDenoiserConfig
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig

internal class OnDeviceVoiceModels(context: Context) : AutoCloseable {
    /**
     * windowSize must equal WINDOW_SAMPLES, because speechProbability accepts exactly one window
     * per call.
     */
    private val vad = Vad(
        assets = context.assets,
        config = VadModelConfig(
            sileroVadModelConfig = SileroVadModelConfig(
                model = VAD_MODEL,
                threshold = 0.5f,
                minSilenceDuration = 0.25f,
                minSpeechDuration = 0.10f,
                windowSize = WINDOW_SAMPLES,
                maxSpeechDuration = 20f
            ),
            sampleRate = SAMPLE_RATE,
            numThreads = 1,
            provider = "cpu"
        )
    )
    private val extractor = SpeakerEmbeddingExtractor(
        assets = context.assets,
        config = SpeakerEmbeddingExtractorConfig(
            model = SPEAKER_MODEL,
            numThreads = 2,
            provider = "cpu"
        )
    )

    private val denoisedFrames = StreamingDenoisedFrames(WINDOW_SAMPLES)

    private val denoiser = OnlineSpeechDenoiser(
        assets = context.assets,
        config = OnlineSpeechDenoiserConfig(
            model = OfflineSpeechDenoiserModelConfig(
                gtcrn = OfflineSpeechDenoiserGtcrnModelConfig(DENOISE_MODEL),
                numThreads = 1,
                debug = false,
                provider = "cpu"
            )
        )
    )

    private val cleanVad = Vad(
        assets = context.assets,
        config = VadModelConfig(
            sileroVadModelConfig = SileroVadModelConfig(
                model = VAD_MODEL,
                threshold = 0.5f,
                minSilenceDuration = 0.25f,
                minSpeechDuration = 0.10f,
                windowSize = WINDOW_SAMPLES,
                maxSpeechDuration = 20f
            ),
            sampleRate = SAMPLE_RATE,
            numThreads = 1,
            provider = "cpu"
        )
    )

    fun resetVad() = vad.reset()

    fun speechProbability(samples: ShortArray): Float {
        require(samples.size == WINDOW_SAMPLES)
        return vad.compute(FloatArray(samples.size) { index -> samples[index] / 32768f })
    }

    /**
     * Returns null for an empty frame list, or when the extractor is not ready after all the audio
     * has been fed. Each call uses its own stream, released in finally.
     */
    fun embedding(frames: List<ShortArray>): FloatArray? {
        if (frames.isEmpty()) return null
        val stream = extractor.createStream()
        return try {
            frames.forEach { frame ->
                stream.acceptWaveform(
                    FloatArray(frame.size) { index -> frame[index] / 32768f },
                    SAMPLE_RATE
                )
            }
            stream.inputFinished()
            extractor.takeIf { it.isReady(stream) }?.compute(stream)
        } finally {
            stream.release()
        }
    }


    /**
     * Joins the block into one float buffer. Denoised samples that do not yet fill a 512-sample
     * frame stay in denoisedFrames until a later call.
     */
    internal fun denoise(block: List<ShortArray>): DenoisedVoiceBlock {
        val input = FloatArray(block.sumOf { it.size })
        var target = 0
        block.forEach { samples ->
            samples.forEach { sample ->
                input[target++] = sample / 32768f
            }
        }
        val output = denoiser.run(input, SAMPLE_RATE)
        return classifyCleanFrames(
            denoisedFrames.append(output.samples)
        )
    }

    /**
     * The denoiser's flushed tail is appended before finish, so the last partial frame includes
     * it.
     */
    internal fun finishDenoise(): DenoisedVoiceBlock {
        val frames = denoisedFrames.append(denoiser.flush().samples) +
            denoisedFrames.finish()
        return classifyCleanFrames(frames)
    }

    private fun classifyCleanFrames(
        frames: List<ShortArray>
    ): DenoisedVoiceBlock {
        // The clean VAD keeps state between calls, so frames are scored in order. Every frame is
        // read as exactly WINDOW_SAMPLES samples.
        val probabilities = FloatArray(frames.size) { index ->
            cleanVad.compute(
                FloatArray(WINDOW_SAMPLES) { sample ->
                    frames[index][sample] / 32768f
                }
            )
        }
        return DenoisedVoiceBlock(frames, probabilities)
    }

    /**
     * Clears the clean VAD, the denoiser and the frame regrouper together, so a new stream starts
     * with no leftover samples or state.
     */
    fun resetCleanVad() {
        cleanVad.reset()
        denoiser.reset()
        denoisedFrames.reset()
    }

    override fun close() {
        vad.release()
        cleanVad.release()
        denoiser.release()
        extractor.release()
    }

    companion object {
        private const val VAD_MODEL = "silero_vad.onnx"
        private const val SPEAKER_MODEL = "3dspeaker_campplus_zh.onnx"
        private const val DENOISE_MODEL = "gtcrn_simple.onnx"
        const val SAMPLE_RATE = 16_000
        const val WINDOW_SAMPLES = 512
    }
}
