/*
 * Binds a list of sessions into cards, diffed by SessionDiff, and sends card taps to onEnter and
 * the overflow menu's kill item to onKill. A full bind sets the agent icon, metadata, preview and
 * status. A partial bind, driven by SessionChange payloads, redraws only the flagged sections.
 * Each holder keeps the last bound session in current, which the click listeners read when tapped,
 * so partial binds must update it too.
 */
package com.norrovel.android.ui

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.norrovel.android.R
import com.norrovel.android.databinding.ItemSessionBinding
import com.norrovel.android.protocol.SessionInfo

class SessionAdapter(
    private val onEnter: (SessionInfo) -> Unit,
    private val onKill: (SessionInfo) -> Unit
) : ListAdapter<SessionInfo, SessionAdapter.SessionViewHolder>(SessionDiff) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SessionViewHolder =
        SessionViewHolder(ItemSessionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: SessionViewHolder, position: Int) =
        holder.bind(getItem(position))

    override fun onBindViewHolder(holder: SessionViewHolder, position: Int, payloads: MutableList<Any>) {
        val changes = payloads.filterIsInstance<SessionChange>()
        // An empty payload list, or any payload that is not a SessionChange, falls back to a full
        // bind so nothing is left half drawn.
        if (changes.isEmpty() || changes.size != payloads.size) {
            holder.bind(getItem(position))
            return
        }
        // Payloads queued before one bind are OR-merged, so separate meta and status changes give
        // a single bind of both.
        holder.bind(getItem(position), changes.reduce(SessionChange::merge))
    }

    inner class SessionViewHolder(private val binding: ItemSessionBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * The click lambdas read this rather than the session they were created with, so after a
         * partial bind they act on the newest data.
         */
        private lateinit var current: SessionInfo

        fun bind(session: SessionInfo) {
            current = session
            binding.command.text = session.displayName
            // Falls back to command when agent is null; matching is a lowercase substring test,
            // claude before codex, and anything else gets the shell icon.
            val agent = (session.agent ?: session.command).lowercase()
            val (iconRes, bgRes, padding) = when {
                agent.contains("claude") -> Triple(R.drawable.ic_agent_claude, R.drawable.agent_icon_claude_bg, 2)
                agent.contains("codex") -> Triple(R.drawable.ic_agent_codex, R.drawable.agent_icon_codex_bg, 5)
                else -> Triple(R.drawable.ic_agent_shell, R.drawable.agent_icon_shell_bg, 5)
            }
            binding.agentIcon.setImageResource(iconRes)
            binding.agentIcon.setBackgroundResource(bgRes)
            // Padding is in dp: 5 becomes 10px at density 2, and toInt truncates fractions.
            val paddingPx = (padding * binding.root.resources.displayMetrics.density).toInt()
            binding.agentIcon.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
            binding.agentIcon.contentDescription = when {
                agent.contains("claude") -> "Claude Code"
                agent.contains("codex") -> "Codex"
                else -> "Shell"
            }
            bindMeta(session)
            bindPreview(session)
            bindStatus(session)
            binding.card.setOnClickListener { onEnter(current) }
            // Herdr sessions get no overflow button, so they cannot be killed from this card.
            binding.more.isGone = session.isHerdr
            binding.more.setOnClickListener { view ->
                val popup = PopupMenu(binding.root.context, view)
                popup.menu.add(binding.root.context.getString(R.string.kill_session))
                popup.setOnMenuItemClickListener {
                    onKill(current)
                    true
                }
                popup.show()
            }
        }

        /**
         * Leaves the icon, name and listeners from the last full bind, relying on SessionDiff to
         * force a full bind when command, source, name, workspace or agent change.
         */
        internal fun bind(session: SessionInfo, change: SessionChange) {
            current = session
            if (change.meta) bindMeta(session)
            if (change.preview) bindPreview(session)
            if (change.status) bindStatus(session)
        }

        private fun bindMeta(session: SessionInfo) {
            // Herdr rows show the pane id, or a fixed label, instead of an age and omit the
            // session id; other rows show creation time, with 0 or below shown as unknown age.
            val age = if (session.isHerdr) {
                session.paneId ?: "Herdr"
            } else if (session.createdAt > 0L) {
                DateUtils.getRelativeTimeSpanString(
                    session.createdAt,
                    System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE
                )
            } else {
                "unknown age"
            }
            // viewers chooses the plural form and is also the third format argument after cols and
            // rows.
            val details = binding.root.context.resources.getQuantityString(
                R.plurals.session_details, session.viewers, session.cols, session.rows, session.viewers
            )
            val identity = if (session.isHerdr) age else listOf(session.sessionId, age).joinToString(" · ")
            binding.meta.text = listOf(identity, details).joinToString(" · ")
        }

        private fun bindPreview(session: SessionInfo) {
            binding.preview.text = session.preview
            binding.preview.isGone = session.preview.isNullOrBlank()
        }

        private fun bindStatus(session: SessionInfo) {
            val herdr = session.isHerdr
            // Only a herdr session whose status is "working" counts as working; for other sessions
            // isActive alone decides.
            val working = herdr && session.status == "working"
            if (session.isActive || working) {
                binding.statusDot.setBackgroundResource(R.drawable.status_dot_active)
                binding.state.setText(R.string.active)
                binding.state.setTextColor(ContextCompat.getColor(binding.root.context, R.color.green_dark))
            } else {
                binding.statusDot.setBackgroundResource(R.drawable.status_dot_idle)
                binding.state.setText(R.string.ready)
                binding.state.setTextColor(ContextCompat.getColor(binding.root.context, R.color.ink_muted))
            }
            // For herdr rows the status string replaces the label, with its first letter
            // capitalised ("idle" shows as "Idle"), while the colour set above stays.
            if (session.isHerdr) {
                binding.state.text = session.status?.replaceFirstChar {
                    if (it.isLowerCase()) it.titlecase() else it.toString()
                } ?: binding.root.context.getString(R.string.ready)
            }
            binding.state.isWorking = working
            if (working) {
                val horizontal = (6 * binding.root.resources.displayMetrics.density).toInt()
                val vertical = (2 * binding.root.resources.displayMetrics.density).toInt()
                binding.state.setBackgroundResource(R.drawable.status_working_pill)
                binding.state.setPadding(horizontal, vertical, horizontal, vertical)
            } else {
                // Holders are recycled, so a row that was bound as working must lose the pill
                // background and padding here.
                binding.state.setBackgroundResource(0)
                binding.state.setPadding(0, 0, 0, 0)
            }
            binding.statusAge.isVisible = session.isHerdr && session.completedAt != null
            // The timestamp is set even while the view is hidden; a null clears its text and stops
            // its minute refresh.
            binding.statusAge.timestamp = session.completedAt
        }
    }
}
