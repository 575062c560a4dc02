/*
 * Parses a deliverable record from an untyped map and returns null unless it has a usable url or
 * path and every required field passes its check. isOpenable then tests the url and sessionId.
 */
package com.norrovel.android.protocol

data class BrainDeliverableInfo(
    val id: String,
    val runId: String,
    val kind: String,   // preview | report | canvas | diff | file | link
    val title: String,
    val createdAt: Long,
    val sessionId: String? = null,
    val url: String? = null,
    val path: String? = null,
) {
    /** A deliverable can be opened if it has a URL or a session. */
    val isOpenable: Boolean get() = !url.isNullOrBlank() || !sessionId.isNullOrBlank()

    companion object {
        private val kinds = setOf("preview", "report", "canvas", "diff", "file", "link")

        fun fromMap(map: Map<String, *>): BrainDeliverableInfo? {
            val url = map.boundedString("url", 2_048)?.takeIf { it.startsWith("https://") }
            val path = map.boundedString("path", 1_024)
            // At least one of url or path must remain, so a record with only a sessionId is
            // rejected here.
            if (url == null && path == null) return null
            // Each required argument ends in "?: return null", so one bad field, such as kind
            // "video" or a negative createdAt, discards the record.
            return BrainDeliverableInfo(
                id = map.boundedString("id", 160) ?: return null,
                runId = map.boundedString("runId", 128) ?: return null,
                kind = map.boundedString("kind", 32)?.takeIf { it in kinds } ?: return null,
                title = map.boundedString("title", 200) ?: return null,
                createdAt = (map["createdAt"] as? Number)?.toLong()?.takeIf { it >= 0 } ?: return null,
                sessionId = map.boundedString("sessionId", 256),
                url = url,
                path = path,
            )
        }
    }
}
