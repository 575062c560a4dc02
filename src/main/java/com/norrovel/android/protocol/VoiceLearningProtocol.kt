/*
 * Message type names, capability key and context version for voice learning sync.
 */
package com.norrovel.android.protocol

object VoiceLearningProtocol {
    const val SYNC = "voice_learning_sync"
    const val RESULT = "voice_learning_result"
    const val CAPABILITY = "voiceLearning"

    const val CONTEXT_VERSION = 2
}
