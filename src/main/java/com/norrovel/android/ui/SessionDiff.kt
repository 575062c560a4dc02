/*
 * Tells ListAdapter how to diff session lists: rows match by sessionId and stay unchanged only
 * when the whole SessionInfo is equal. Otherwise getChangePayload gives null, which forces a full
 * rebind, or a SessionChange naming the sections to redraw.
 */
package com.norrovel.android.ui

import androidx.recyclerview.widget.DiffUtil
import com.norrovel.android.protocol.SessionInfo

object SessionDiff : DiffUtil.ItemCallback<SessionInfo>() {
    override fun areItemsTheSame(oldItem: SessionInfo, newItem: SessionInfo) =
        oldItem.sessionId == newItem.sessionId

    override fun areContentsTheSame(oldItem: SessionInfo, newItem: SessionInfo) =
        oldItem == newItem

    override fun getChangePayload(oldItem: SessionInfo, newItem: SessionInfo): Any? {
        // A changed identity needs a full rebind, so no partial payload is given.
        val identityChanged = oldItem.command != newItem.command ||
            oldItem.source != newItem.source ||
            oldItem.name != newItem.name ||
            oldItem.workspace != newItem.workspace ||
            oldItem.agent != newItem.agent
        if (identityChanged) return null
        // A viewers change sets both meta and status; if only the preview differs, the result is
        // SessionChange(preview = true).
        return SessionChange(
            meta = oldItem.cols != newItem.cols || oldItem.rows != newItem.rows ||
                oldItem.createdAt != newItem.createdAt || oldItem.viewers != newItem.viewers ||
                oldItem.paneId != newItem.paneId,
            preview = oldItem.preview != newItem.preview,
            status = oldItem.viewers != newItem.viewers || oldItem.status != newItem.status ||
                oldItem.completedAt != newItem.completedAt
        )
    }
}
