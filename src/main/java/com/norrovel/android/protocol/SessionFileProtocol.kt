/*
 * Shared message type names and size limits for reading session files and listing directories.
 */
package com.norrovel.android.protocol

object SessionFileProtocol {
    const val READ = "session_file_read"
    const val RESULT = "session_file_result"
    const val DIRECTORY_LIST = "session_directory_list"
    const val DIRECTORY_RESULT = "session_directory_result"
    const val NATIVE_SCROLL = "session_scroll"
    const val REVISION_HEAD = "HEAD"

    /**
     * 20 MiB is 20,971,520 bytes per file; 128 KiB is 131,072 bytes per chunk.
     */
    const val MAX_FILE_BYTES = 20 * 1024 * 1024
    const val MAX_CHUNK_BYTES = 128 * 1024

    const val GLOBAL_SESSION = "@global"
}
