package com.norrovel.android.chat

/** What to do once a surface is ready. */
enum class SurfaceReadyAction { REPLAY, SUBSCRIBE, WAIT }
