package com.norrovel.android.watch

/** The host or controller cannot take a watch request now; the message is the error code. */
class VoiceUnavailableException(code: String) : Exception(code)
