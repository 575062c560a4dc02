package com.norrovel.android.watch

/** A voice decision does not fit the turn's state; the message is the error code. */
class VoiceDecisionException(code: String) : Exception(code)
