/*
 * Keeps the history of automatic photo-access grants in private shared preferences and applies
 * PhonePhotoAccessBudgetRules to each reservation. reserve reads the stored history, drops grants
 * outside the hour window, gets a decision, and adds a grant only when it is allowed. It then
 * writes the pruned list back synchronously with commit. The lock sits in the companion object and
 * is shared by all instances, so reservations in one process read and write the history one at a
 * time.
 */
package com.norrovel.android.peer

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

internal class PhonePhotoAccessBudget(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        STORE,
        Context.MODE_PRIVATE,
    )

    fun reserve(
        count: Int,
        now: Long = System.currentTimeMillis(),
    ): PhonePhotoBudgetDecision = synchronized(lock) {
        // Grants with a time after now are dropped too, so they neither block nor count toward the
        // limit.
        val history = readHistory().filter { grant ->
            grant.at <= now && now - grant.at < PhonePhotoAccessBudgetRules.WINDOW_MS
        }
        val decision = PhonePhotoAccessBudgetRules.decide(history, now, count)
        val nextHistory = if (decision.allowed) {
            history + PhonePhotoAccessGrant(now, count)
        } else {
            history
        }
        val array = JSONArray()
        nextHistory.forEach { grant ->
            array.put(
                JSONObject()
                    .put("at", grant.at)
                    .put("count", grant.count),
            )
        }
        // The history is rewritten even on a denial, which prunes old entries. A failed commit
        // throws IllegalStateException, and the decision is then lost.
        val saved = preferences.edit()
            .putString(HISTORY, array.toString())
            .commit()
        check(saved) { "could not persist the photo access budget" }
        decision
    }

    /**
     * Unparseable JSON gives an empty history. Entries without a non-negative time, or with a
     * count outside 1 to 3, are skipped.
     */
    private fun readHistory(): List<PhonePhotoAccessGrant> = runCatching {
        val history = JSONArray(preferences.getString(HISTORY, "[]"))
        buildList {
            for (index in 0 until history.length()) {
                val item = history.optJSONObject(index) ?: continue
                val at = item.optLong("at", -1)
                val count = item.optInt("count", 0)
                if (at >= 0 && count in 1..3) {
                    add(PhonePhotoAccessGrant(at, count))
                }
            }
        }
    }.getOrDefault(emptyList())

    private companion object {
        const val STORE = "phone_photo_access_budget"
        const val HISTORY = "automatic-content-grants"
        val lock = Any()
    }
}
