/*
 * Decides a reservation from an in-memory history alone, with no storage. It keeps grants from the
 * last hour, denies within one minute of the newest grant, and then denies when the hour's item
 * total would pass 12. Both denials carry a retry delay in whole seconds.
 */
package com.norrovel.android.peer

/**
 * Limits automatic photo access: a cooldown between grants and a cap on items per hour.
 */
internal object PhonePhotoAccessBudgetRules {
    const val MAX_ITEMS_PER_HOUR = 12
    const val WINDOW_MS = 60 * 60 * 1_000L
    const val COOLDOWN_MS = 60 * 1_000L

    fun decide(
        history: List<PhonePhotoAccessGrant>,
        now: Long,
        requested: Int,
    ): PhonePhotoBudgetDecision {
        // Any other count throws IllegalArgumentException.
        require(requested in 1..3)

        val active = history.filter { grant ->
            grant.at <= now && now - grant.at < WINDOW_MS
        }
        val latest = active.maxOfOrNull { it.at }
        // Example: the newest grant 20,000 ms ago gives a retry of seconds(40,000) = 40.
        if (latest != null && now - latest < COOLDOWN_MS) {
            return PhonePhotoBudgetDecision(
                allowed = false,
                retryAfterSeconds = seconds(COOLDOWN_MS - (now - latest)),
            )
        }

        val used = active.sumOf { it.count }
        if (used + requested > MAX_ITEMS_PER_HOUR) {
            // The wait is measured until the oldest active grant leaves the window. Example: the
            // oldest grant 3,000,000 ms ago gives 600,000 ms, which is 600 s.
            val oldest = active.minOfOrNull { it.at } ?: now
            return PhonePhotoBudgetDecision(
                allowed = false,
                retryAfterSeconds = seconds(WINDOW_MS - (now - oldest)),
            )
        }
        return PhonePhotoBudgetDecision(allowed = true, retryAfterSeconds = 0)
    }

    /**
     * Rounds up to whole seconds and never returns less than 1. Examples: 0 ms gives 1 and 1,001
     * ms gives 2.
     */
    private fun seconds(milliseconds: Long): Long =
        ((milliseconds.coerceAtLeast(1) + 999) / 1_000)
}
