package com.norrovel.android.peer

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.CalendarContract
import android.view.View
import android.widget.LinearLayout
import com.norrovel.android.GlobalSettingsActivity
import com.norrovel.android.R
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.notifications.AgentMonitorService
import com.norrovel.android.testing.HostFixture
import com.norrovel.android.testing.TestCalendarProvider
import com.norrovel.android.testing.phoneArgs
import com.norrovel.android.testing.waitUntil
import com.norrovel.stubhost.phoneCapabilities
import com.norrovel.stubhost.phoneEvents
import com.norrovel.stubhost.readAsset
import com.norrovel.stubhost.requestTool
import com.norrovel.stubhost.uploadApk
import java.io.File
import java.util.Properties
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneToolsTest {
  @get:Rule val fixture = HostFixture()
  private val app = RuntimeEnvironment.getApplication()
  private val monitor = Robolectric.buildService(AgentMonitorService::class.java)

  @Before
  fun registerThePhone() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    SettingsStore.applyDebugIntent(app, fixture.intent())
    monitor.create()
    // Tools can be requested only once the phone has registered with the host.
    waitUntil { fixture.host.phoneCapabilities() != null }
  }

  @After
  fun stopTheMonitor() {
    monitor.destroy()
  }

  /** Asks the phone for tool with args and waits for its answer's data. */
  @Suppress("UNCHECKED_CAST")
  private fun tool(tool: String, args: Map<String, Any?>): Map<String, Any?> {
    val answer = fixture.host.requestTool(tool, args)
    waitUntil { answer.isDone }
    assertEquals(null, answer.get()["error"])
    return answer.get()["data"] as Map<String, Any?>
  }

  /**
   * The states the host has received for one action, in order.
   */
  private fun eventStates(actionId: Any?) = fixture.host.phoneEvents().filter { it["actionId"] == actionId }.map { it["state"] }

  @Test
  fun hostRunsTodoAndCalendarActionsAndGetsTheirEvents() {
    val policies = PhoneActionPolicyStore(app)
    // ALLOW for both actions lets them run without an approval prompt.
    policies.setPolicy("todo.create", PhoneActionApprovalPolicy.ALLOW)
    policies.setPolicy("calendar.create", PhoneActionApprovalPolicy.ALLOW)
    shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
    val calendar = Robolectric.buildContentProvider(TestCalendarProvider::class.java).create(CalendarContract.AUTHORITY).get()
    val todo = tool("phone.actions.submit", mapOf("action" to "todo.create", "title" to "Milk"))
    val event = tool("phone.actions.submit", mapOf("action" to "calendar.create", "title" to "Standup", "startsAt" to "2025-03-03T09:00:00Z", "endsAt" to "2025-03-03T09:15:00Z"))
    // Each action reports `running` and then `completed`, and nothing more.
    waitUntil { eventStates(todo["actionId"]) == listOf("running", "completed") && eventStates(event["actionId"]) == listOf("running", "completed") }
    assertEquals("Standup", calendar.events.values.single().getAsString(CalendarContract.Events.TITLE))
    assertEquals("completed", tool("phone.actions.status", mapOf("actionId" to todo["actionId"]))["state"])
    // Every event was acknowledged, so the outbox keeps none.
    waitUntil { app.getSharedPreferences("phone_action_outbox", Context.MODE_PRIVATE).getStringSet("event_ids", null).isNullOrEmpty() }
  }

  @Test
  fun hostReadsASelectedPhotoEncryptedThenDeletesIt() {
    // 150,000 bytes, so the read spans more than one encrypted piece if the transfer is split.
    val photo = ByteArray(150_000) { (it % 251).toByte() }
    val asset = PhoneSelectedAssetStore(app).importBytes("action-1", "shot.png", "image/png", photo)
    // The host reads the asset through the phone's encrypted channel; the bytes must match what
    // was imported.
    val read = fixture.host.readAsset("action-1", asset.assetId)
    waitUntil { read.isDone }
    assertTrue(read.get().contentEquals(photo))
    assertEquals(true, tool("phone.asset.delete", mapOf("actionId" to "action-1"))["deleted"])
    // After deletion the same read fails with the not-found message.
    assertEquals("selected photo asset was not found", fixture.host.requestTool("phone.asset.read", mapOf("actionId" to "action-1", "assetId" to asset.assetId)).get()["error"])
  }

  @Test
  fun actionNeedingApprovalIsApprovedOnTheScreen() {
    val asked = tool("phone.actions.submit", mapOf("action" to "todo.create", "title" to "Bread"))
    assertEquals("awaiting_user", asked["state"])
    val manager = app.getSystemService(NotificationManager::class.java)
    fun prompts() = shadowOf(manager).allNotifications.filter {
      it.extras.getString(Notification.EXTRA_TITLE) == app.getString(R.string.phone_action_notification_title)
    }
    // Exactly one approval notification is posted for the waiting action.
    val prompt = prompts().single()
    // Turned before the tap, the screen still offers the approval.
    val controller = Robolectric.buildActivity(PhoneActionActivity::class.java, shadowOf(prompt.contentIntent).savedIntent).setup().recreate()
    // The app opens another action's screen while this one is on top, so it arrives here as a new
    // intent; that action gets its own screen on top, where it is approved too.
    val second = tool("phone.actions.submit", mapOf("action" to "todo.create", "title" to "Milk"))
    // Runs the main-thread work that starts the second action's screen, so the started activity
    // can be read.
    shadowOf(Looper.getMainLooper()).idle()
    controller.newIntent(shadowOf(app).nextStartedActivity)
    val screen = controller.get()
    // The new intent opens a separate screen for the second action on top; approving there
    // completes only that action.
    Robolectric.buildActivity(PhoneActionActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
      .findViewById<View>(R.id.phoneActionApprove).performClick()
    waitUntil { eventStates(second["actionId"]) == listOf("completed") }
    // The first screen still holds the first action and approves it.
    screen.findViewById<View>(R.id.phoneActionApprove).performClick()
    waitUntil { eventStates(asked["actionId"]) == listOf("completed") }
    val completed = fixture.host.phoneEvents().single { it["actionId"] == asked["actionId"] }
    assertEquals("Bread", (completed["data"] as Map<*, *>)["title"])
    // Both approvals clear their notifications.
    assertEquals(emptyList<Notification>(), prompts())
  }

  @Test
  fun policiesAreSetAndConversationGrantsRevokedFromSettings() {
    val settings = Robolectric.buildActivity(GlobalSettingsActivity::class.java).setup().get()
    settings.findViewById<View>(R.id.toolPermissions).performClick()
    val controller = Robolectric.buildActivity(PhoneActionPolicyActivity::class.java, shadowOf(settings).nextStartedActivity).setup()
    val rows = controller.get().findViewById<LinearLayout>(R.id.phoneActionPolicyList)
    rows.getChildAt(PhoneActionRequest.actions.indexOf("todo.create")).findViewById<View>(R.id.phoneActionPolicyConversation).performClick()
    val store = PhoneActionPolicyStore(app)
    assertEquals(PhoneActionApprovalPolicy.ONCE_PER_CONVERSATION, store.policy("todo.create"))
    // Turning the screen keeps every row's own choice.
    val screen = controller.recreate().get()
    assertEquals(PhoneActionApprovalPolicy.ONCE_PER_CONVERSATION, store.policy("todo.create"))
    val request = PhoneActionRequest.fromArgs(phoneArgs("todo.create", "a1", "title" to "Milk"))
    store.grantConversation(request)
    assertEquals(PhoneActionAuthorizationDecision.ALLOW, store.decision(request))
    // Revoking from settings drops the conversation grant just given.
    screen.findViewById<View>(R.id.revokeConversationApprovalsButton).performClick()
    assertEquals(PhoneActionAuthorizationDecision.REQUIRE_APPROVAL, store.decision(request))
  }

  @Test
  fun committedApkInstallsThroughAPackageInstallerSession() {
    // Without permission to request installs, the install path would not be reached.
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    // The app's own resource package is an APK the package manager can read.
    val config = Properties().apply { ClassLoader.getSystemResourceAsStream("com/android/tools/test_config.properties").use(::load) }
    val apk = File(app.cacheDir, "norrovel.apk").also { File(config.getProperty("android_resource_apk")).copyTo(it, true) }
    val installed = fixture.host.uploadApk(apk, "artifact-apk-1")
    // The upload and commit are slow, so this wait is longer than the default.
    waitUntil(30_000) { installed.isDone }
    @Suppress("UNCHECKED_CAST")
    val submitted = installed.get()["data"] as Map<String, Any?>
    assertEquals("submitted" to "com.norrovel.android", submitted["status"] to submitted["packageName"])
    // The package installer's side: the session's status goes to the PendingIntent it was committed with.
    fun installerReports(status: Int, extras: Intent.() -> Unit) = PendingIntent.getBroadcast(
      app, "artifact-apk-1".hashCode(), Intent(app, PeerApkInstallReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
    ).send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))
    // STATUS_PENDING_USER_ACTION carries the installer's confirmation intent, which the receiver
    // must start.
    installerReports(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")) }
    waitUntil { shadowOf(app).nextStartedActivity?.action == "android.content.pm.action.CONFIRM_INSTALL" }
    installerReports(PackageInstaller.STATUS_SUCCESS) { putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.norrovel.android") }
    // A success broadcast moves the stored install state to `installed`, and the status tool
    // reports it.
    waitUntil { PeerInstallState.read(app, "artifact-apk-1")["status"] == "installed" }
    assertEquals("installed", tool("android.packageInstaller.status", mapOf("id" to "artifact-apk-1"))["status"])
  }
}
