/*
 * Enumerates the update states, from idle and checking through installing or error.
 */
package com.norrovel.android.update

enum class UpdatePhase {
    IDLE,
    CHECKING,
    CURRENT,
    AVAILABLE,
    UNSUPPORTED,
    DOWNLOADING,
    READY,
    INSTALLING,
    ERROR,
}
