package com.norrovel.android.watch

/** A watch voice turn is still in progress, so a new one is refused. */
class VoiceBusyException : Exception("voice_busy")
