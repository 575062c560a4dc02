/*
 * Detects one user-chosen Chinese wake word in streamed audio with a sherpa-onnx zipformer2
 * transducer keyword spotter whose files are read from a fixed asset directory. The constructor
 * reads the model's token list, encodes the keyword into pinyin pieces that must all be in that
 * list, and opens a stream bound to that keyword; the spotter itself starts from an empty keyword
 * file. accept feeds 16-bit samples and reports a hit, resetting the stream after each one. Below
 * Android 10, only one built-in keyword is accepted, and its encoding is fixed.
 */
package com.norrovel.android.brain

import android.content.Context
import android.icu.text.Transliterator
import android.os.Build

import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.KeywordSpotter
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig

import java.text.Normalizer

internal class OnDeviceWakeWord(
    context: Context,
    keyword: String
) : AutoCloseable {
    private val spotter: KeywordSpotter
    private val stream: OnlineStream

    init {
        // The vocabulary is the first space-separated field of each line in tokens.txt.
        val pieces = context.assets.open("$DIR/tokens.txt").bufferedReader()
            .useLines { lines -> lines.map { it.substringBefore(' ') }.toSet() }
        val keywords = encode(keyword, pieces)
        spotter = KeywordSpotter(
            assets = context.assets,
            config = KeywordSpotterConfig(
                featConfig = FeatureConfig(
                    sampleRate = OnDeviceVoiceModels.SAMPLE_RATE,
                    featureDim = 80
                ),
                modelConfig = OnlineModelConfig(
                    transducer = OnlineTransducerModelConfig(
                        encoder = "$DIR/encoder.onnx",
                        decoder = "$DIR/decoder.onnx",
                        joiner = "$DIR/joiner.onnx"
                    ),
                    tokens = "$DIR/tokens.txt",
                    numThreads = 1,
                    provider = "cpu",
                    modelType = "zipformer2"
                ),
                keywordsFile = "$DIR/empty-keywords.txt",
                keywordsScore = 1.5f,
                keywordsThreshold = 0.35f,
                numTrailingBlanks = 2
            )
        )
        // If stream creation throws, the spotter is released before the error is rethrown.
        stream = try {
            spotter.createStream(keywords)
        } catch (error: Exception) {
            spotter.release()
            throw error
        }
    }

    /**
     * Decodes while the spotter has frames ready, and returns true on the first non-empty keyword.
     * Any ready frames left over are handled by the next call.
     */
    fun accept(samples: ShortArray): Boolean {
        stream.acceptWaveform(
            FloatArray(samples.size) { index -> samples[index] / 32768f },
            OnDeviceVoiceModels.SAMPLE_RATE
        )
        while (spotter.isReady(stream)) {
            spotter.decode(stream)
            if (spotter.getResult(stream).keyword.isNotEmpty()) {
                // Resetting clears the match, so the same detection is not reported again.
                spotter.reset(stream)
                return true
            }
        }
        return false
    }

    fun reset() = spotter.reset(stream)

    override fun close() {
        stream.release()
        spotter.release()
    }

    companion object {
        const val DIR = "wake-word-zh-3m"

        fun validateKeyword(value: String): String {
            val keyword = value.trim()
            // Accepts 3 to 8 characters from the U+4E00 to U+9FFF CJK range, after trimming.
            require(keyword.matches(Regex("[\\u4e00-\\u9fff]{3,8}"))) {
                "唤醒词请使用 3–8 个中文汉字 / Use 3–8 Chinese characters"
            }
            return keyword
        }

        fun encode(
            keyword: String,
            vocabulary: Set<String>
        ): String {
            val value = validateKeyword(keyword)

            // android.icu.text.Transliterator is available only from API 29, so earlier versions
            // get only the precomputed encoding below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                require(value == "你好小桥") {
                    "自定义唤醒词需要 Android 10 或以上 / Custom wake words require Android 10+"
                }
                return "n ǐ h ǎo x iǎo q iáo @你好小桥"
            }

            val transliterator = Transliterator.getInstance("Han-Latin")
            // Two-letter initials come before z, c and s, so for example "zhōng" splits as "zh"
            // and "ōng" rather than "z" and "hōng".
            val initials = listOf(
                "zh", "ch", "sh",
                "b", "p", "m", "f",
                "d", "t", "n", "l",
                "g", "k", "h",
                "j", "q", "x",
                "r", "z", "c", "s",
                "y", "w"
            )
            // Each character's pinyin is split into an initial and the rest. For example, 你好小桥
            // gives n ǐ h ǎo x iǎo q iáo, the same as the fixed pre-Android 10 string. A syllable
            // with no initial from this list is kept whole.
            val pieces = value.flatMap { character ->
                val latin = transliterator.transliterate(character.toString())
                    .trim()
                    .normalize(Normalizer.Form.NFC)
                val initial = initials.firstOrNull(latin::startsWith)
                when {
                    initial != null && latin.length > initial.length ->
                        listOf(initial, latin.substring(initial.length))
                    else -> listOf(latin)
                }
            }
            // Any piece missing from the vocabulary rejects the keyword with an exception.
            require(pieces.all(vocabulary::contains)) {
                "唤醒词包含模型不支持的发音 / Unsupported wake-word pronunciation"
            }
            // Produces the pieces joined by spaces, then "@" and the keyword itself, which is the
            // form passed to createStream.
            return pieces.joinToString(" ") + " @$value"
        }
    }
}

private fun String.normalize(form: Normalizer.Form): String = Normalizer.normalize(this, form)
