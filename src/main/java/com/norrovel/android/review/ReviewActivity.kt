/*
 * Shows a code review screen for one remote session. On start it opens a NorrovelClient connection
 * and asks for a review snapshot once the client reports ready. The reply is drawn either as a
 * file navigator or as the rows of one selected file. Snapshot and branch-switch requests each
 * store a fresh random id in pendingRequestId, and replies carrying any other id are dropped, so
 * only the newest answer reaches the screen. Mode, base branch, navigator layout, collapsed
 * directories and the selected path are activity state shared by the toolbar menu, the mode
 * buttons, navigator clicks and renderSnapshot. The connection is dropped in onStop and rebuilt in
 * onStart.
 */
package com.norrovel.android.review

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.norrovel.android.R
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.databinding.ActivityReviewBinding
import com.norrovel.android.network.ConnectionState
import com.norrovel.android.network.NorrovelClient
import com.norrovel.android.notifications.CompletionNotificationRoute
import com.norrovel.android.protocol.ControlMessage
import com.norrovel.android.protocol.ReviewSnapshotInfo
import com.norrovel.android.ui.applyWindowInsets
import com.norrovel.android.watch.WatchGatewayService
import java.util.UUID

class ReviewActivity : AppCompatActivity(), NorrovelClient.Listener {
    private lateinit var binding: ActivityReviewBinding
    private var client: NorrovelClient? = null

    /**
     * Created lazily so that applicationContext is read on first use in onCreate, after the
     * activity has its base context, rather than during field initialization.
     */
    private val adapter by lazy {
        ReviewAdapter(ReviewSyntaxHighlighter(applicationContext))
    }
    private val navigatorAdapter = ReviewNavigatorAdapter(::onNavigatorRowClicked)

    private lateinit var sessionId: String
    private var hostId: String? = null
    /**
     * Id of the one request whose reply will be accepted, or null when none is outstanding.
     * Snapshot and branch-switch requests share it, so each new request of either kind supersedes
     * the other.
     */
    private var pendingRequestId: String? = null
    private var snapshot: ReviewSnapshotInfo? = null
    private var selectedPath: String? = null
    /**
     * Replaced in onCreate by the intent's mode. A missing or unknown value falls back to
     * MODE_FILES, not to this initial value.
     */
    private var mode = MODE_WORKING
    private var baseBranch: String? = null
    private var navigatorMode = ReviewNavigatorMode.TREE
    /**
     * Paths of directory rows the user collapsed. They are kept across snapshots, so a refresh
     * keeps the tree's shape, and the set ignores repeated adds.
     */
    private val collapsedDirectories = linkedSetOf<String>()
    /**
     * True shows the file list. False shows the rows of selectedPath.
     */
    private var navigatorOpen = true
    /**
     * Set by Connected and onReady, and cleared on stop or disconnect. UI handlers check it before
     * sending requests.
     */
    private var connected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityReviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyWindowInsets(binding.root)

        sessionId = intent.getStringExtra(EXTRA_SESSION_ID) ?: run {
            finish()
            return
        }
        hostId = intent.getStringExtra(EXTRA_HOST_ID)
        // Must follow the sessionId assignment, because routeToRequestedHost builds its route from
        // sessionId.
        routeToRequestedHost()
        // For example, an extra of "diff" or no extra at all gives "files".
        mode = intent.getStringExtra(EXTRA_MODE)?.takeIf(MODES::contains) ?: MODE_FILES
        binding.toolbar.title = getString(R.string.review_title)
        binding.toolbar.subtitle = intent.getStringExtra(EXTRA_DISPLAY_NAME)
        binding.toolbar.setNavigationOnClickListener { navigateBack() }
        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_review_files -> {
                    navigatorOpen = !navigatorOpen
                    renderSnapshot()
                    // Closing the list asks for the selected file's content, because a snapshot
                    // taken while the list was open was requested with a null path. Opening the
                    // list only re-renders the data already held.
                    if (!navigatorOpen && connected) {
                        requestSnapshot(selectedPath)
                    }
                    true
                }
                R.id.action_review_layout -> {
                    // A layout change is purely local: it re-renders the existing snapshot and
                    // sends no request.
                    navigatorMode = when (navigatorMode) {
                        ReviewNavigatorMode.TREE -> ReviewNavigatorMode.FLAT
                        ReviewNavigatorMode.FLAT -> ReviewNavigatorMode.TREE
                    }
                    navigatorOpen = true
                    renderSnapshot()
                    true
                }
                R.id.action_review_refresh -> {
                    requestSnapshot()
                    true
                }
                R.id.action_review_switch_branch -> {
                    showBranchSwitcher()
                    true
                }
                else -> false
            }
        }
        binding.reviewList.layoutManager = LinearLayoutManager(this)
        binding.reviewList.adapter = adapter
        binding.navigatorList.layoutManager = LinearLayoutManager(this)
        binding.navigatorList.adapter = navigatorAdapter
        // The initial button is checked before the listener below is added, so this does not
        // trigger a request.
        binding.reviewMode.check(
            when (mode) {
                MODE_BRANCH -> R.id.reviewModeBranch
                MODE_FILES -> R.id.reviewModeFiles
                else -> R.id.reviewModeWorking
            }
        )
        binding.compareBranchLayout.visibility =
            if (mode == MODE_BRANCH) View.VISIBLE else View.GONE
        binding.reviewMode.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            mode = when (checkedId) {
                R.id.reviewModeBranch -> MODE_BRANCH
                R.id.reviewModeFiles -> MODE_FILES
                else -> MODE_WORKING
            }
            binding.compareBranchLayout.visibility =
                if (mode == MODE_BRANCH) View.VISIBLE else View.GONE
            // While not connected, only the mode changes. onReady later requests a snapshot using
            // it.
            if (connected) {
                selectedPath = null
                navigatorOpen = true
                requestSnapshot()
            }
        }
        binding.compareBranch.setOnItemClickListener { parent, _, position, _ ->
            baseBranch = parent.getItemAtPosition(position) as? String
            selectedPath = null
            navigatorOpen = true
            requestSnapshot()
        }
        onBackPressedDispatcher.addCallback(this) {
            navigateBack()
        }
    }

    override fun onStart() {
        super.onStart()
        connect()
    }

    override fun onStop() {
        // Cleared before disconnecting, so UI handlers that check connected stop sending requests.
        connected = false
        client?.disconnect()
        client = null
        super.onStop()
    }

    override fun onConnectionState(state: ConnectionState) {
        // Posted to the UI thread because every branch touches views or activity state.
        runOnUiThread {
            when (state) {
                ConnectionState.Connecting -> showLoading(getString(R.string.connecting))
                ConnectionState.Authenticating -> showLoading(getString(R.string.authenticating))
                // Only marks the connection usable. The first snapshot is requested from onReady.
                ConnectionState.Connected -> connected = true
                ConnectionState.Disconnected -> {
                    connected = false
                    client = null
                    showError(getString(R.string.disconnected))
                }
                is ConnectionState.Failed -> showError(state.message)
            }
        }
    }

    override fun onReady(client: NorrovelClient) {
        runOnUiThread {
            connected = true
            requestSnapshot()
        }
    }

    override fun onControl(message: ControlMessage) {
        runOnUiThread {
            // Unknown message types are ignored. "error" messages are shown without a request id
            // check.
            when (message.type) {
                "review_snapshot_result" -> handleSnapshot(message)
                "review_switch_branch_result" -> handleBranchSwitch(message)
                "error" -> showError(message.string("message") ?: getString(R.string.review_load_failed))
            }
        }
    }

    /**
     * Terminal output is not used on this screen.
     */
    override fun onPtyOutput(sessionId: Int, data: ByteArray) = Unit

    private fun connect() {
        // Any existing client is disconnected first, so calling connect again does not leave the
        // previous one connected.
        client?.disconnect()
        val settings = SettingsStore.load(this)
        val validationError = settings.validationError()
        // Invalid settings show the error and stop without creating a new client.
        if (validationError != null) {
            showError(validationError)
            return
        }
        client = NorrovelClient(settings, this).also { it.connect() }
    }

    /**
     * The default path is null while the navigator is open, which asks for the whole file list.
     * Otherwise it is the selected file, e.g. navigatorOpen false with selectedPath "src/a.kt"
     * sends "src/a.kt".
     */
    private fun requestSnapshot(path: String? = if (navigatorOpen) null else selectedPath) {
        // Without a client nothing is sent, and pendingRequestId keeps its old value.
        val client = client ?: return
        val requestId = UUID.randomUUID().toString()
        // Overwriting the id makes handleSnapshot discard a late reply to any earlier request.
        pendingRequestId = requestId
        showLoading(
            getString(
                if (mode == MODE_FILES) R.string.review_project_loading
                else R.string.review_loading
            )
        )
        val sent =
            client.sendControl(
                "t" to "review_snapshot",
                "requestId" to requestId,
                "sessionId" to sessionId,
                "mode" to mode,
                "baseBranch" to if (mode == MODE_BRANCH) baseBranch else null,
                "path" to path
            )
        if (!sent) showError(getString(R.string.review_load_failed))
    }

    private fun handleSnapshot(message: ControlMessage) {
        // Stale replies, such as one for a request made before the last mode change, stop here and
        // leave the screen unchanged.
        if (message.string("requestId") != pendingRequestId) return
        pendingRequestId = null
        message.string("error")?.let {
            showError(it)
            return
        }
        val nextSnapshot = message.reviewSnapshot()
            ?: run {
                showError(getString(R.string.review_load_failed))
                return
            }
        snapshot = nextSnapshot
        // Adopting the server's base branch lets later requests compare against the same branch
        // without the user picking it again.
        baseBranch = nextSnapshot.baseBranch
        val currentPath = selectedPath
        // Keeps the previous selection if the new snapshot still lists it, else uses the first
        // file, else null. For example, a selection of "b.kt" with files [a.kt, c.kt] becomes
        // "a.kt".
        selectedPath =
            (currentPath?.takeIf { path -> nextSnapshot.files.any { it.path == path } }
                ?: nextSnapshot.files.firstOrNull()?.path)
        bindBranches(nextSnapshot)
        binding.progress.visibility = View.GONE
        binding.reviewStatus.visibility = View.GONE
        // Switching needs at least one branch besides the current one, so it is enabled only for
        // two or more.
        binding.toolbar.menu.findItem(R.id.action_review_switch_branch)?.isEnabled =
            nextSnapshot.branches.size > 1
        renderSnapshot()
    }

    private fun bindBranches(snapshot: ReviewSnapshotInfo) {
        binding.compareBranch.setAdapter(
            ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, snapshot.branches)
        )
        // Passing false stops AutoCompleteTextView from filtering, so the dropdown still offers
        // every branch.
        binding.compareBranch.setText(snapshot.baseBranch.orEmpty(), false)
        binding.compareBranchLayout.visibility =
            if (mode == MODE_BRANCH && snapshot.branches.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private fun showBranchSwitcher() {
        val current = snapshot ?: return
        // When the snapshot forbids switching, only an explanatory dialog is shown.
        if (!current.canSwitchBranch) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.review_switch_branch)
                .setMessage(R.string.review_switch_dirty)
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }
        // The current branch is excluded. If nothing remains, no dialog appears.
        val branches = current.branches.filterNot { it == current.branch }
        if (branches.isEmpty()) return
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.review_switch_branch)
            .setItems(branches.toTypedArray()) { _, index ->
                confirmBranchSwitch(branches[index])
            }
            .show()
    }

    private fun confirmBranchSwitch(branch: String) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.review_switch_branch)
            .setMessage(getString(R.string.review_switch_branch_message, branch))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.review_switch) { _, _ -> switchBranch(branch) }
            .show()
    }

    private fun switchBranch(branch: String) {
        val requestId = UUID.randomUUID().toString()
        // Sharing pendingRequestId means a snapshot reply still in flight is dropped once a switch
        // starts.
        pendingRequestId = requestId
        showLoading(getString(R.string.review_switching_branch, branch))
        // A missing client counts as a failed send.
        val sent = client?.sendControl(
            "t" to "review_switch_branch",
            "requestId" to requestId,
            "sessionId" to sessionId,
            "branch" to branch
        ) ?: false
        if (!sent) showError(getString(R.string.review_switch_failed))
    }

    private fun handleBranchSwitch(message: ControlMessage) {
        if (message.string("requestId") != pendingRequestId) return
        pendingRequestId = null
        if (message.boolean("ok") != true) {
            showError(message.string("error") ?: getString(R.string.review_switch_failed))
            return
        }
        val switchedBranch = message.string("branch").orEmpty()
        Toast.makeText(
            this,
            getString(R.string.review_switched_branch, switchedBranch),
            Toast.LENGTH_SHORT
        ).show()
        // Cleared so the next snapshot asks without a base branch and handleSnapshot takes the
        // server's value for the new branch.
        baseBranch = null
        requestSnapshot()
    }

    private fun showLoading(message: String) {
        binding.progress.visibility = View.VISIBLE
        binding.reviewStatus.text = message
        binding.reviewStatus.visibility =
            if (adapter.itemCount == 0 && navigatorAdapter.itemCount == 0) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    private fun showError(message: String) {
        binding.progress.visibility = View.GONE
        binding.reviewStatus.text = message
        binding.reviewStatus.visibility = View.VISIBLE
        // Lists are hidden only when there are no review rows. Otherwise the old content stays
        // below the error.
        if (adapter.itemCount == 0) {
            binding.reviewList.visibility = View.GONE
            binding.fileNavigator.visibility = View.GONE
        }
    }

    fun onNavigatorRowClicked(row: ReviewNavigatorRow) {
        when (row) {
            is ReviewNavigatorRow.Directory -> {
                // Clicking an expanded directory collapses it, and clicking a collapsed one
                // expands it. Only the local rendering changes.
                if (row.expanded) {
                    collapsedDirectories += row.path
                } else {
                    collapsedDirectories -= row.path
                }
                renderSnapshot()
            }
            is ReviewNavigatorRow.File -> {
                selectedPath = row.file.path
                // The navigator closes and the screen re-renders at once from the current
                // snapshot, then asks for a snapshot of that file.
                navigatorOpen = false
                renderSnapshot()
                if (connected) requestSnapshot(row.file.path)
            }
        }
    }

    private fun renderSnapshot() {
        val current = snapshot ?: return
        val files = current.files
        navigatorAdapter.submitList(
            ReviewNavigatorPresentation.rows(
                files = files,
                mode = navigatorMode,
                collapsedDirectories = collapsedDirectories,
                selectedPath = selectedPath
            )
        )
        adapter.submitList(ReviewPresentation.rows(current, selectedPath))

        // With no files, the navigator stays hidden even when open, and the review list is shown
        // instead.
        val showNavigator = navigatorOpen && files.isNotEmpty()
        binding.fileNavigator.visibility = if (showNavigator) View.VISIBLE else View.GONE
        binding.reviewList.visibility = if (showNavigator) View.GONE else View.VISIBLE
        if (showNavigator) {
            binding.toolbar.title = current.repository
            binding.toolbar.subtitle = if (mode == MODE_FILES) {
                getString(
                    R.string.review_project_summary,
                    current.branch,
                    current.changedFileCount
                )
            } else {
                getString(
                    R.string.review_summary,
                    current.branch,
                    current.changedFileCount,
                    current.additions,
                    current.deletions
                )
            }
        } else {
            val path = selectedPath
            // "src/ui/Main.kt" gives title "Main.kt" and subtitle "src/ui". A path without '/'
            // such as "README.md" keeps the full name as title and uses the branch as subtitle,
            // because that branch is the substringBeforeLast fallback.
            binding.toolbar.title = path?.substringAfterLast('/') ?: current.repository
            binding.toolbar.subtitle = path?.substringBeforeLast('/', current.branch) ?: current.branch
        }
        binding.navigatorTitle.setText(
            when {
                // One of four headings, chosen by project-files mode versus other modes and by
                // tree versus flat layout.
                mode == MODE_FILES && navigatorMode == ReviewNavigatorMode.TREE ->
                    R.string.review_project_tree
                mode == MODE_FILES -> R.string.review_project_flat
                navigatorMode == ReviewNavigatorMode.TREE -> R.string.review_tree_view
                else -> R.string.review_flat_view
            }
        )
        binding.navigatorSummary.text =
            resources.getQuantityString(R.plurals.review_file_count, files.size, files.size)
        binding.toolbar.menu.findItem(R.id.action_review_files)?.apply {
            isEnabled = files.isNotEmpty()
            setTitle(if (showNavigator) R.string.review_hide_files else R.string.review_show_files)
        }
        binding.toolbar.menu.findItem(R.id.action_review_layout)?.apply {
            isEnabled = files.isNotEmpty()
            setTitle(
                if (navigatorMode == ReviewNavigatorMode.TREE) {
                    R.string.review_switch_to_flat
                } else {
                    R.string.review_switch_to_tree
                }
            )
            // The icon shows the layout the button will switch to, not the current one.
            setIcon(
                if (navigatorMode == ReviewNavigatorMode.TREE) R.drawable.ic_view_list
                else R.drawable.ic_account_tree
            )
        }
    }

    private fun navigateBack() {
        // Back closes the screen when the list is showing or nothing is selected. Otherwise it
        // returns from a file to the list.
        if (navigatorOpen || selectedPath == null) {
            finish()
        } else {
            navigatorOpen = true
            renderSnapshot()
        }
    }

    private fun routeToRequestedHost() {
        val requestedHost = hostId ?: return
        val current = SettingsStore.load(this)
        // Settings are saved and the watch gateway synced only when routing changed the stored
        // settings.
        val routed = CompletionNotificationRoute(requestedHost, sessionId).applyTo(current)
        if (routed != current) {
            SettingsStore.save(this, routed)
            WatchGatewayService.sync(this)
        }
    }

    companion object {
        private const val EXTRA_SESSION_ID = "session_id"
        private const val EXTRA_HOST_ID = "host_id"
        private const val EXTRA_DISPLAY_NAME = "display_name"
        private const val EXTRA_MODE = "mode"
        private const val MODE_WORKING = "working"
        private const val MODE_BRANCH = "branch"
        private const val MODE_FILES = "files"
        private val MODES = setOf(MODE_WORKING, MODE_BRANCH, MODE_FILES)

        /**
         * Builds the launch intent. hostId may be null, in which case no host routing happens, and
         * mode defaults to MODE_WORKING.
         */
        fun intent(
            context: Context,
            sessionId: String,
            displayName: String,
            hostId: String?,
            mode: String = MODE_WORKING
        ): Intent =
            Intent(context, ReviewActivity::class.java)
                .putExtra(EXTRA_SESSION_ID, sessionId)
                .putExtra(EXTRA_HOST_ID, hostId)
                .putExtra(EXTRA_DISPLAY_NAME, displayName)
                .putExtra(EXTRA_MODE, mode)
    }
}
