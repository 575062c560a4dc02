/*
 * Lists the brain tools from BrainToolCatalogState.snapshot() as inflated rows. The list is built
 * once, from onCreate. Each row shows the tool's label, a meta line, its description and, for some
 * tools, a device-approval notice. Only the phone_action row gets a policy section, drawn by
 * PhoneActionPolicyRows from the shared PhoneActionPolicyStore. The store must be created before
 * renderCatalog runs, because that section and its revoke button read and change it.
 */
package com.norrovel.android.brain

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.norrovel.android.R
import com.norrovel.android.peer.PhoneActionPolicyRows
import com.norrovel.android.peer.PhoneActionPolicyStore
import com.norrovel.android.ui.applyWindowInsets

class BrainToolsActivity : AppCompatActivity() {
    private lateinit var policyStore: PhoneActionPolicyStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_brain_tools)
        applyWindowInsets(findViewById(R.id.brainToolsRoot))
        findViewById<MaterialToolbar>(R.id.brainToolsToolbar).setNavigationOnClickListener { finish() }
        // Assigned before renderCatalog, which passes the store to PhoneActionPolicyRows and the
        // revoke button.
        policyStore = PhoneActionPolicyStore(this)
        renderCatalog()
    }

    private fun renderCatalog() {
        val list = findViewById<LinearLayout>(R.id.brainToolList)
        val empty = findViewById<TextView>(R.id.brainToolsEmpty)
        // The phone_action tool is listed first.
        val tools = BrainToolCatalogState.snapshot().sortedByDescending { it.name == "phone_action" }
        empty.visibility = if (tools.isEmpty()) View.VISIBLE else View.GONE

        for (tool in tools) {
            val item = layoutInflater.inflate(R.layout.item_brain_tool, list, false)
            item.findViewById<TextView>(R.id.brainToolName).text = tool.label
            // The meta line joins the execution mode, category and name with " · ". Any execution
            // value other than "worker" shows as direct.
            item.findViewById<TextView>(R.id.brainToolMeta).text = listOfNotNull(
                getString(
                    if (tool.execution == "worker") R.string.brain_tool_worker else R.string.brain_tool_direct
                ),
                getString(R.string.brain_tool_category, tool.category),
                getString(R.string.brain_tool_name, tool.name),
            ).joinToString(" · ")
            item.findViewById<TextView>(R.id.brainToolDescription).text = tool.description
            val approval = item.findViewById<TextView>(R.id.brainToolApproval)
            // The notice appears only when approval is exactly "device"; its text is set either
            // way.
            approval.visibility = if (tool.approval == "device") View.VISIBLE else View.GONE
            approval.setText(R.string.brain_tool_device_approval)

            val policySection = item.findViewById<View>(R.id.brainToolPolicySection)
            policySection.visibility = if (tool.name == "phone_action") View.VISIBLE else View.GONE
            if (tool.name == "phone_action") {
                val rowsContainer = item.findViewById<LinearLayout>(R.id.phoneActionPolicyList)
                PhoneActionPolicyRows.render(this, layoutInflater, rowsContainer, policyStore)
                item.findViewById<MaterialButton>(R.id.revokeConversationApprovalsButton)
                    .setOnClickListener {
                        // The Snackbar is anchored to the policy rows of this item.
                        policyStore.revokeGrants()
                        Snackbar.make(
                            rowsContainer,
                            R.string.phone_action_revoke_done,
                            Snackbar.LENGTH_SHORT,
                        ).show()
                    }
            }

            list.addView(item)
        }
    }
}
