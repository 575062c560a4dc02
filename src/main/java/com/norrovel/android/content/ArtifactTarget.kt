/*
 * Turns a link or path string into a location plus a flag that marks remote HTTP(S) targets, and
 * classifies the target as an image or markdown by its extension. parse rejects empty, overlong,
 * control-character or backslash input. It keeps absolute http/https URLs that have a host and no
 * user info, and resolves relative links against an HTTPS base. Anything else becomes a local path
 * joined to the base's directory. Any exception during parsing yields null.
 */
package com.norrovel.android.content

import java.net.URI

data class ArtifactTarget(
    val location: String,
    val remote: Boolean,
) {
    val image: Boolean get() = extension in setOf("png", "jpg", "jpeg", "webp", "gif", "bmp")
    val markdown: Boolean get() = extension in setOf("md", "markdown", "mdown")
    /**
     * For example, "docs/a.MD?x=1#top" gives "md", and a name without a dot gives "".
     */
    private val extension get() = location.substringBefore('?').substringBefore('#').substringAfterLast('.', "").lowercase()

    companion object {
        private const val MAX_PATH = 4096

        // Only C0 controls and DEL count as control characters here.
        private fun Char.isControl(): Boolean = this < ' ' || this == '\u007f'

        // The early returns leave parse itself, and runCatching turns URISyntaxException and
        // similar errors into null.
        fun parse(value: String, base: String? = null): ArtifactTarget? = runCatching {
            val candidate = value.trim()
            if (candidate.isEmpty() || candidate.length > MAX_PATH) return null
            if (candidate.any { it.isControl() } || '\\' in candidate) return null
            // Spaces are escaped because URI rejects them raw, so local paths with spaces still
            // parse.
            val uri = URI(candidate.replace(" ", "%20"))
            when {
                uri.scheme != null ->
                    if (uri.scheme.lowercase() !in setOf("http", "https") || uri.host.isNullOrBlank() || uri.userInfo != null) null
                    else ArtifactTarget(uri.toASCIIString(), true)
                // Scheme-relative and fragment-only links are rejected.
                candidate.startsWith("//") || candidate.startsWith('#') -> null
                // The recursive parse re-applies the scheme, host and user-info rules to the
                // resolved absolute URL.
                base?.startsWith("https://") == true ->
                    parse(URI(base).resolve(uri).toASCIIString())
                else -> {
                    val path = uri.path ?: return null
                    // Strip a trailing ":line" or ":line:column" suffix.
                    val location = path.replace(Regex(":\\d+(?::\\d+)?$"), "")
                    if (location.any { it.isControl() } || '\\' in location || location.startsWith("//")) {
                        null
                    } else {
                        ArtifactTarget(
                            if (base == null || location.startsWith('/') || location.startsWith("~/")) {
                                location
                            } else {
                                // For example, base "notes/a.md" with "img/x.png" gives
                                // "notes/img/x.png"; a base without a slash leaves the location
                                // unchanged.
                                base.substringBeforeLast('/', "").let { if (it.isEmpty()) location else "$it/$location" }
                            },
                            false,
                        )
                    }
                }
            }
        }.getOrNull()
    }
}
