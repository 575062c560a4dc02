/*
 * Shows the rows built by ReviewNavigatorPresentation in a RecyclerView, using one item layout for
 * both directory rows and file rows. ListAdapter diffs each submitted list using row key for
 * identity and full equality for contents. Holder sets indentation from depth and icons from
 * ReviewFileIcon, and passes taps on a row to the onClick callback along with the bound row.
 */
package com.norrovel.android.review

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.norrovel.android.R
import com.norrovel.android.databinding.ItemReviewNavigatorBinding

class ReviewNavigatorAdapter(
  private val onClick: (ReviewNavigatorRow) -> Unit,
) : ListAdapter<ReviewNavigatorRow, ReviewNavigatorAdapter.Holder>(Diff) {
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
    val binding = ItemReviewNavigatorBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    return Holder(binding, onClick)
  }

  override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(getItem(position))

  private object Diff : DiffUtil.ItemCallback<ReviewNavigatorRow>() {
    // Equal keys mean the same item, so a row whose expanded or selected flag changed is rebound
    // in place rather than removed and inserted.
    override fun areItemsTheSame(oldItem: ReviewNavigatorRow, newItem: ReviewNavigatorRow) = oldItem.key == newItem.key
    override fun areContentsTheSame(oldItem: ReviewNavigatorRow, newItem: ReviewNavigatorRow) = oldItem == newItem
  }

  class Holder(
    private val binding: ItemReviewNavigatorBinding,
    private val onClick: (ReviewNavigatorRow) -> Unit,
  ) : RecyclerView.ViewHolder(binding.root) {
    fun bind(row: ReviewNavigatorRow) {
      val density = binding.root.resources.displayMetrics.density
      // Start padding grows by 14dp per depth level plus 6dp. For example, depth 2 at density 3.0
      // gives (2*14+6)*3 = 102 px. Top and bottom padding keep the layout's values.
      binding.navigatorRow.setPaddingRelative(
        ((row.depth * 14 + 6) * density).toInt(),
        binding.navigatorRow.paddingTop,
        (6 * density).toInt(),
        binding.navigatorRow.paddingBottom,
      )
      // The listener captures this row, so it is replaced on every bind and a recycled holder
      // never reports the row it showed before.
      binding.root.setOnClickListener { onClick(row) }
      when (row) {
        is ReviewNavigatorRow.Directory -> {
          // One holder may show a directory row and later a file row, so each branch resets
          // selection, glyph, icon, title text, title color, typeface and stats text.
          binding.root.isSelected = false
          // The down-pointing glyph marks an expanded directory and the right-pointing glyph marks
          // a collapsed one.
          binding.navigatorGlyph.text = if (row.expanded) "▾" else "▸"
          binding.navigatorGlyph.setTextColor(color(R.color.review_directory_text))
          binding.navigatorIcon.setImageResource(ReviewFileIcon.directory(row.path, row.expanded))
          binding.navigatorTitle.text = row.name
          binding.navigatorTitle.setTextColor(color(R.color.review_directory_text))
          binding.navigatorTitle.setTypeface(null, Typeface.BOLD)
          // fileCount serves both as the plural quantity and as the format argument.
          binding.navigatorStats.text = binding.root.resources.getQuantityString(
            R.plurals.review_file_count,
            row.fileCount,
            row.fileCount,
          )
          binding.navigatorStats.setTextColor(color(R.color.ink_muted))
        }

        is ReviewNavigatorRow.File -> {
          binding.root.isSelected = row.selected
          binding.navigatorGlyph.text = ""
          binding.navigatorIcon.setImageResource(ReviewFileIcon.file(row.file.path))
          binding.navigatorTitle.text = row.title
          binding.navigatorTitle.setTextColor(color(R.color.ink))
          binding.navigatorTitle.setTypeface(null, Typeface.NORMAL)
          // A file with zero additions and zero deletions shows blank stats instead of "+0  −0".
          binding.navigatorStats.text = if (row.file.additions == 0 && row.file.deletions == 0) {
            ""
          } else {
            coloredStats(row.file.additions, row.file.deletions)
          }
        }
      }
    }

    /**
     * Builds "+a  −d" with a two-space gap. For example, 3 and 0 give "+3  −0": "+3" takes the add
     * color over [0,2) and "−0" is muted over [4,6). A count of zero is always muted.
     */
    private fun coloredStats(additions: Int, deletions: Int): SpannableString {
      val added = "+$additions"
      val deleted = "−$deletions"
      val text = SpannableString("$added  $deleted")
      text.setSpan(
        ForegroundColorSpan(color(if (additions > 0) R.color.review_add_text else R.color.ink_muted)),
        0,
        added.length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
      )
      text.setSpan(
        ForegroundColorSpan(color(if (deletions > 0) R.color.review_delete_text else R.color.ink_muted)),
        added.length + 2,
        text.length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
      )
      return text
    }

    /**
     * The color is resolved through the item view's context.
     */
    private fun color(resource: Int) = ContextCompat.getColor(binding.root.context, resource)
  }
}
