package com.norrovel.android.protocol

/**
 * Matching on wireValue is exact and case-sensitive; null also yields ADVANCED.
 */
enum class BrainModelTier(val wireValue: String) {
    ADVANCED("advanced"),
    DEEP("deep");

    companion object {
        /** Parses a wire value; unknown values fall back to [ADVANCED]. */
        fun from(value: String?): BrainModelTier =
            entries.firstOrNull { it.wireValue == value } ?: ADVANCED
    }
}
