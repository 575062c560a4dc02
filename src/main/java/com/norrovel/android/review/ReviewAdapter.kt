/*
 * Renders a flat list of review rows (file headers, hunk headers, diff lines and notices) in a
 * RecyclerView. getItemViewType maps each ReviewRow subtype to an integer code. onCreateViewHolder
 * inflates the matching binding for that code, and onBindViewHolder casts the row back to the
 * subtype its holder expects. Line rows pass their file path and text through the shared syntax
 * highlighter and are then coloured by line kind. List updates go through ListAdapter, which diffs
 * rows by equality.
 */
package com.norrovel.android.review

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.norrovel.android.R
import com.norrovel.android.databinding.ItemReviewFileBinding
import com.norrovel.android.databinding.ItemReviewHunkBinding
import com.norrovel.android.databinding.ItemReviewLineBinding
import com.norrovel.android.databinding.ItemReviewNoticeBinding

internal class ReviewAdapter(
    private val syntaxHighlighter: ReviewSyntaxHighlighter
) : ListAdapter<ReviewRow, RecyclerView.ViewHolder>(Diff) {

    /**
     * Each subtype gets its own code so that onCreateViewHolder can choose a layout.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is ReviewRow.FileHeader -> TYPE_FILE
        is ReviewRow.HunkHeader -> TYPE_HUNK
        is ReviewRow.Line -> TYPE_LINE
        is ReviewRow.Notice -> TYPE_NOTICE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any code other than the first three, including TYPE_NOTICE, falls through to a notice
        // holder.
        return when (viewType) {
            TYPE_FILE -> FileHolder(ItemReviewFileBinding.inflate(inflater, parent, false))
            TYPE_HUNK -> HunkHolder(ItemReviewHunkBinding.inflate(inflater, parent, false))
            // Only line holders receive the highlighter given to the adapter.
            TYPE_LINE -> LineHolder(ItemReviewLineBinding.inflate(inflater, parent, false), syntaxHighlighter)
            else -> NoticeHolder(ItemReviewNoticeBinding.inflate(inflater, parent, false))
        }
    }

    /**
     * Each cast relies on the holder having been created for the view type of the row at this
     * position; a mismatch would throw ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is FileHolder -> holder.bind(getItem(position) as ReviewRow.FileHeader)
            is HunkHolder -> holder.bind(getItem(position) as ReviewRow.HunkHeader)
            is LineHolder -> holder.bind(getItem(position) as ReviewRow.Line)
            is NoticeHolder -> holder.bind(getItem(position) as ReviewRow.Notice)
        }
    }

    private class FileHolder(private val binding: ItemReviewFileBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(row: ReviewRow.FileHeader) {
            binding.fileIcon.setImageResource(ReviewFileIcon.file(row.path))
            binding.filePath.text = row.path
            // Text and visibility are both set on every bind, because holders are recycled and
            // would otherwise keep a previous row's rename line.
            binding.fileOldPath.text = row.oldPath?.let { binding.root.context.getString(R.string.review_renamed_from, it) } ?: ""
            binding.fileOldPath.visibility = if (row.oldPath == null) View.GONE else View.VISIBLE
            // Any status string not listed shows as modified, and "unchanged" uses the plain file
            // label.
            binding.fileStatus.text = binding.root.context.getString(when (row.status) {
                "added" -> R.string.review_status_added
                "deleted" -> R.string.review_status_deleted
                "renamed" -> R.string.review_status_renamed
                "untracked" -> R.string.review_status_untracked
                "unchanged" -> R.string.review_status_file
                else -> R.string.review_status_modified
            })
            // The stats are blank only when both counts are zero; for example, 0 additions and 3
            // deletions still format the stats string.
            binding.fileStats.text = if (row.additions == 0 && row.deletions == 0) {
                ""
            } else {
                binding.root.context.getString(R.string.review_file_stats, row.additions, row.deletions)
            }
        }
    }

    private class HunkHolder(private val binding: ItemReviewHunkBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(row: ReviewRow.HunkHeader) {
            binding.hunkText.text = row.text
        }
    }

    private class LineHolder(
        private val binding: ItemReviewLineBinding,
        private val syntaxHighlighter: ReviewSyntaxHighlighter
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(row: ReviewRow.Line) {
            val line = row.line
            binding.lineNumbers.text = ReviewPresentation.lineNumber(line)
            // Deletions use the U+2212 minus sign rather than a hyphen, and every other kind gets
            // a space, so each line has a one-character prefix.
            binding.linePrefix.text = when (line.kind) {
                "add" -> "+"
                "delete" -> "\u2212"
                else -> " "
            }
            // Empty text is highlighted as a single space, so blank diff lines still get one
            // character of content.
            binding.lineText.text = syntaxHighlighter.highlight(row.path, line.text.ifEmpty { " " })
            // Chooses a background and text colour pair by kind, and context lines fall back to
            // the surface and ink colours.
            val (background, text) = when (line.kind) {
                "add" -> R.color.review_add_background to R.color.review_add_text
                "delete" -> R.color.review_delete_background to R.color.review_delete_text
                else -> R.color.surface to R.color.ink
            }
            // Colours are applied on every bind so that a recycled holder does not keep an add or
            // delete tint from an earlier row.
            binding.root.setBackgroundColor(ContextCompat.getColor(binding.root.context, background))
            binding.linePrefix.setTextColor(ContextCompat.getColor(binding.root.context, text))
            binding.lineText.setTextColor(ContextCompat.getColor(binding.root.context, text))
        }
    }

    private class NoticeHolder(private val binding: ItemReviewNoticeBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(row: ReviewRow.Notice) {
            // The when is used as a value, so it must cover every Notice.Kind, and adding a kind
            // fails to compile until it is given a string.
            val resource = when (row.kind) {
                ReviewRow.Notice.Kind.EMPTY -> R.string.review_empty
                ReviewRow.Notice.Kind.PROJECT_EMPTY -> R.string.review_project_empty
                ReviewRow.Notice.Kind.BINARY -> R.string.review_binary
                ReviewRow.Notice.Kind.FILE_TRUNCATED -> R.string.review_file_truncated
                ReviewRow.Notice.Kind.SNAPSHOT_TRUNCATED -> R.string.review_snapshot_truncated
            }
            binding.noticeText.setText(resource)
        }
    }

    private object Diff : DiffUtil.ItemCallback<ReviewRow>() {
        /**
         * Rows count as the same item only when fully equal, so any change to a row is seen as a
         * removal plus an insertion, and matched pairs always have equal contents.
         */
        override fun areItemsTheSame(oldItem: ReviewRow, newItem: ReviewRow): Boolean = oldItem == newItem
        override fun areContentsTheSame(oldItem: ReviewRow, newItem: ReviewRow): Boolean = oldItem == newItem
    }

    /**
     * These codes are shared by getItemViewType and onCreateViewHolder and only need to be
     * distinct.
     */
    private companion object {
        const val TYPE_FILE = 1
        const val TYPE_HUNK = 2
        const val TYPE_LINE = 3
        const val TYPE_NOTICE = 4
    }
}
