// A stand-in for the sherpa-onnx speech library (com.k2fsa.sherpa.onnx), which no registry here
// serves. It declares only what the app calls; Engines.kt says how the stand-in behaves.
package com.k2fsa.sherpa.onnx

/**
 * Each config class here is a plain class, unlike sherpa-onnx's Kotlin data classes with default
 * values: it has no equals, copy or defaults, so every argument must be passed.
 */
class FeatureConfig(
    val sampleRate: Int,
    val featureDim: Int,
)

class SileroVadModelConfig(
    val model: String,
    val threshold: Float,
    val minSilenceDuration: Float,
    val minSpeechDuration: Float,
    val windowSize: Int,
    val maxSpeechDuration: Float,
)

class VadModelConfig(
    val sileroVadModelConfig: SileroVadModelConfig,
    val sampleRate: Int,
    val numThreads: Int,
    val provider: String,
)

class SpeakerEmbeddingExtractorConfig(
    val model: String,
    val numThreads: Int,
    val provider: String,
)

class OfflineSpeechDenoiserGtcrnModelConfig(
    val model: String,
)

class OfflineSpeechDenoiserModelConfig(
    val gtcrn: OfflineSpeechDenoiserGtcrnModelConfig,
    val numThreads: Int,
    val debug: Boolean,
    val provider: String,
)

class OnlineSpeechDenoiserConfig(
    val model: OfflineSpeechDenoiserModelConfig,
)

class OnlineTransducerModelConfig(
    val encoder: String,
    val decoder: String,
    val joiner: String,
)

class OnlineModelConfig(
    val transducer: OnlineTransducerModelConfig,
    val tokens: String,
    val numThreads: Int,
    val provider: String,
    val modelType: String,
)

class KeywordSpotterConfig(
    val featConfig: FeatureConfig,
    val modelConfig: OnlineModelConfig,
    val keywordsFile: String,
    val keywordsScore: Float,
    val keywordsThreshold: Float,
    val numTrailingBlanks: Int,
)

class OfflineSenseVoiceModelConfig(
    val model: String,
    val language: String,
    val useInverseTextNormalization: Boolean,
)

class OfflineModelConfig(
    val senseVoice: OfflineSenseVoiceModelConfig,
    val tokens: String,
    val numThreads: Int,
    val provider: String,
)

class OfflineRecognizerConfig(
    val featConfig: FeatureConfig,
    val modelConfig: OfflineModelConfig,
)
