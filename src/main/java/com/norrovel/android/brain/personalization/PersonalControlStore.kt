/*
 * Keeps a no-backup JSON file of voice boundary-learning observations and human labels, and
 * retrains a ControlModel from the labels whenever they change. Every public method holds the
 * shared lock. Most of them read state through snapshot, which also prunes observations older than
 * 30 days, then edit the JSON and write it back. changed bumps the revision, drops host assist
 * data, retrains and saves, while save alone writes without a new revision. Host sync runs through
 * request, needsSync, acknowledge and applyHost, all keyed on the revision so that stale replies
 * are ignored.
 */
package com.norrovel.android.brain.personalization

import android.content.Context
import com.norrovel.android.brain.VoiceSettingsStore
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class PersonalControlStore(context: Context) {
  /**
   * Placed under noBackupFilesDir so Android auto backup does not copy it.
   */
  private val file = File(context.noBackupFilesDir, "voice-control-v1.json")
  private val settings = VoiceSettingsStore(context)

  /**
   * A missing file yields a fresh state at revision 1 that is only written by a later save.
   * needsSync treats revision 1 as never changed.
   */
  private fun load(): JSONObject {
    if (!file.exists())
      return JSONObject()
          .put("revision", 1L)
          .put("enabled", settings.load().boundaryLearningEnabled)
          .put("observations", JSONArray())
          .put("feedback", JSONArray())
    return JSONObject(file.readText())
  }

  /**
   * Writes a sibling pending file and then renames it over the real one, so an interrupted write
   * leaves the old file in place. A failed rename throws.
   */
  private fun save(state: JSONObject) {
    val tmp = File(file.parentFile, "${file.name}.pending")
    tmp.writeText(state.toString())
    if (!tmp.renameTo(file)) throw IllegalStateException("Cannot persist control feedback")
  }

  /**
   * Only feedback rows feed training; a missing key throws JSONException.
   */
  private fun rows(state: JSONObject) =
      objects(state.getJSONArray("feedback"))
          .map {
            ControlFeedback(
                it.getString("id"),
                it.getString("group"),
                it.getLong("at"),
                numbers(it.getJSONArray("features")),
                it.getString("head"),
                it.getInt("label"))
          }

  /**
   * The revision becomes the larger of old plus one and the clock in milliseconds, so it always
   * rises. For example, 2000 at clock 1000 gives 2001. Assist is dropped because it belongs to the
   * older revision. The model version reads the revision after it is bumped.
   */
  private fun changed(state: JSONObject) {
    state.remove("assist")
    state.put(
        "revision",
        maxOf(state.getLong("revision") + 1L, System.currentTimeMillis()),
    )
    state.put(
        "model",
        modelJson(ControlModel.train(rows(state), "local-${state.getLong("revision")}")),
    )
    save(state)
  }

  /**
   * Reads with load rather than snapshot, so no pruning happens here. Revoking empties
   * observations and feedback and clears context consent, so the model retrains on no rows.
   */
  fun consent(enabled: Boolean) =
      synchronized(lock) {
        settings.setBoundaryLearningEnabled(enabled)
        val s = load().put("enabled", enabled)
        if (!enabled) s.put("observations", JSONArray()).put("feedback", JSONArray()).put("contextConsent", false).remove("assist")
        changed(s)
      }

  /**
   * Granting context consent also turns learning on.
   */
  fun contextConsent(enabled: Boolean) =
      synchronized(lock) {
        val s = snapshot()
        if (enabled) {
          s.put("enabled", true)
          settings.setBoundaryLearningEnabled(true)
        }
        s.put("contextConsent", enabled).remove("assist")
        // objects returns the objects held in the arrays, so these removals edit the state in
        // place and strip text and context from every row.
        if (!enabled) listOf("observations", "feedback").forEach { key ->
          objects(s.getJSONArray(key)).forEach { it.remove("text"); it.remove("context") }
        }
        changed(s)
      }

  fun snapshot(): JSONObject =
      synchronized(lock) {
        val s = load()
        // Observations are kept for 30 days; feedback on expired ones is dropped with them.
        val cutoff = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000
        val old = objects(s.getJSONArray("observations"))
        val fresh = old.filter { it.getLong("at") >= cutoff }
        if (fresh.size != old.size) {
          val valid = fresh.map { it.getString("id") }.toSet()
          s.put("observations", JSONArray(fresh))
          s.put(
              "feedback",
              JSONArray(
                  objects(s.getJSONArray("feedback")).filter { it.getString("observation") in valid },
              ),
          )
          changed(s)
        }
        s
      }

  fun record(
      group: String,
      features: List<Double>,
      now: Long = System.currentTimeMillis(),
      text: String = "",
      context: String = "",
  ): Boolean =
      synchronized(lock) {
        // The settings flag and the stored flag must both be on; otherwise nothing is recorded and
        // the method returns false.
        if (!settings.load().boundaryLearningEnabled) return@synchronized false
        ControlModel().probability("addressed", features)
        val state = snapshot()
        if (!state.optBoolean("enabled")) return@synchronized false
        val sample =
            JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("group", group)
                .put("at", now)
                .put("features", JSONArray(features))
        // Text is kept only with context consent, and both strings are cut to their last 320
        // characters.
        if (state.optBoolean("contextConsent") && text.isNotBlank())
            sample.put("text", text.takeLast(320)).put("context", context.takeLast(320))
        // Holds the newest 250 observations; appending a 251st drops the oldest along with its
        // feedback.
        val observations = (objects(state.getJSONArray("observations")) + sample).takeLast(250)
        val valid = observations.map { it.getString("id") }.toSet()
        val before = state.getJSONArray("feedback").length()
        state.put("observations", JSONArray(observations))
        state.put(
            "feedback",
            JSONArray(
                objects(state.getJSONArray("feedback")).filter { it.getString("observation") in valid },
            ),
        )
        // Retrains only when feedback was lost. A new observation alone does not affect training,
        // so it is saved without a new revision.
        if (before != state.getJSONArray("feedback").length()) changed(state) else save(state)
        true
      }

  fun label(id: String, head: String, value: Int?) =
      synchronized(lock) {
        // head must be addressed or finished, and value must be null, 0 or 1. A null value removes
        // the existing label.
        require(head in listOf("addressed", "finished"))
        require(value == null || value in 0..1)
        val state = snapshot()
        check(state.optBoolean("enabled") && settings.load().boundaryLearningEnabled)
        // first throws NoSuchElementException for an unknown or expired id.
        val observation = objects(state.getJSONArray("observations")).first { it.getString("id") == id }
        val rows =
            objects(state.getJSONArray("feedback"))
                .filterNot { it.getString("observation") == id && it.getString("head") == head }
                .toMutableList()
        if (value != null)
            rows.add(
                JSONObject(observation.toString())
                    .put("observation", id)
                    .put("id", UUID.nameUUIDFromBytes("$id:$head".toByteArray()).toString())
                    .put("head", head)
                    .put("label", value)
                    .put("source", "human"),
            )
        changed(state.put("feedback", JSONArray(rows)))
      }

  /**
   * Always calls changed, even when the id matches nothing.
   */
  fun delete(id: String) =
      synchronized(lock) {
        val state = snapshot()
        changed(
            state.put(
                "observations",
                JSONArray(objects(state.getJSONArray("observations")).filterNot { it.getString("id") == id }),
            ).put(
                "feedback",
                JSONArray(objects(state.getJSONArray("feedback")).filterNot { it.getString("observation") == id }),
            ))
      }

  /**
   * Each sample includes text only when context consent is on and the row has text.
   */
  fun request(id: String): Map<String, Any> =
      synchronized(lock) {
        val state = snapshot()
        val context = state.optBoolean("contextConsent")
        mapOf(
            "t" to "voice_learning_sync",
            "requestId" to id,
            "revision" to state.getLong("revision"),
            "enabled" to state.getBoolean("enabled"),
            "contextConsent" to context,
            "samples" to objects(state.getJSONArray("feedback")).map {
              buildMap<String, Any> {
                put("id", it.getString("id"))
                put("group", it.getString("group"))
                put("at", it.getLong("at"))
                put("features", numbers(it.getJSONArray("features")))
                put("head", it.getString("head"))
                put("label", it.getInt("label"))
                put("source", "human")
                if (context && it.has("text")) {
                  put("text", it.getString("text"))
                  put("context", it.optString("context"))
                }
              }
            },
        )
      }

  fun needsSync(host: String): Boolean =
      synchronized(lock) {
        val s = snapshot()
        val revision = s.getLong("revision")
        // Revision 1 or lower means the state never changed, so there is nothing to sync.
        if (revision <= 1) return@synchronized false
        val synced = s.optJSONObject("synced")
        synced == null || synced.optLong(host, 0) != s.getLong("revision")
      }

  /**
   * Uses save rather than changed, so the revision stays equal to the acknowledged one and
   * needsSync then reports false for this host.
   */
  fun acknowledge(host: String, revision: Long, assist: Map<*, *>? = null): Boolean =
      synchronized(lock) {
        val s = snapshot()
        if (revision != s.getLong("revision")) return@synchronized false
        (s.optJSONObject("synced") ?: JSONObject()).also {
          s.put(
              "synced",
              it.put(host, revision),
          )
        }
        if (assist != null) s.put("assist", JSONObject(assist)).put("assistHost", host)
        save(s)
        true
      }

  fun applyHost(revision: Long, value: Map<*, *>): Boolean =
      synchronized(lock) {
        val s = snapshot()
        // A host model is accepted only for the current revision while learning is on in both
        // places. The later save keeps the revision.
        if (revision != s.getLong("revision") || !s.getBoolean("enabled") || !settings.load().boundaryLearningEnabled)
            return@synchronized false
        s.put("model", modelJson(ControlModel.fromWire(value)))
        save(s)
        true
      }

  fun model(): ControlModel {
    synchronized(lock) {
      // Falls back to a default model when learning is off or no model is stored yet.
      if (!settings.load().boundaryLearningEnabled) return ControlModel()
      val j = snapshot().optJSONObject("model") ?: return ControlModel()
      return ControlModel(
          j.getString("version"),
          j.getInt("samples"),
          numbers(j.getJSONArray("addressed")),
          numbers(j.getJSONArray("finished")),
      )
    }
  }

  companion object {
    // Shared by all instances, since they all work on the same file.
    private val lock = Any()

    fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).map { array.getJSONObject(it) }

    fun numbers(array: JSONArray): List<Double> = (0 until array.length()).map { array.getDouble(it) }

    /**
     * model() reads back version, samples, addressed and finished from this shape.
     */
    fun modelJson(model: ControlModel): JSONObject =
        JSONObject()
            .put("schema", 1)
            .put("mode", "shadow")
            .put("version", model.version)
            .put("samples", model.samples)
            .put("addressed", JSONArray(model.addressed))
            .put("finished", JSONArray(model.finished))
  }
}
