package com.norrovel.stubhost

import kotlin.math.exp

/**
 * The voice learning part. voice_learning_sync {requestId, revision, enabled, samples} is answered
 * with voice_learning_result for the revision it was sent:
 * - enabled: status "completed" with the model that ControlModel reads (schema 1, shadow mode),
 *   one logistic regression per head ("addressed", "finished") fitted to that head's labelled
 *   samples by batch gradient descent: weights [bias, one per feature] over the six features,
 *   kept within [-4, 4];
 * - consent withdrawn (enabled false): status "revoked", nothing fitted.
 * The brain snapshot says voiceLearning 2 (HostBrain.snapshot).
 */
fun StandInHost.installLearning() {
  on("voice_learning_sync") { connection, message ->
    val requestId = requireNotNull(message.string("requestId")) { "voice_learning_sync needs a requestId" }
    val revision = requireNotNull(message.fields["revision"] as? Number) { "voice_learning_sync needs a revision" }.toLong()
    if (message.boolean("enabled") != true) {
      connection.send("t" to "voice_learning_result", "requestId" to requestId, "status" to "revoked", "revision" to revision)
      return@on
    }
    val samples = (message.fields["samples"] as? List<*>).orEmpty().map { it as Map<*, *> }
    val rows = samples.map { sample ->
      val features = (sample["features"] as List<*>).map { (it as Number).toDouble() }
      require(features.size == 6 && features.all { it in 0.0..1.0 }) { "A sample needs six features in 0..1" }
      val label = (sample["label"] as Number).toInt()
      require(label == 0 || label == 1) { "A sample's label is 0 or 1" }
      Triple(sample["head"] as String, features, label)
    }
    connection.send(
      "t" to "voice_learning_result",
      "requestId" to requestId,
      "status" to "completed",
      "revision" to revision,
      "model" to mapOf(
        "schema" to 1,
        "mode" to "shadow",
        "version" to "stand-in-$revision",
        "samples" to rows.size,
        "addressed" to fit(rows.filter { it.first == "addressed" }.map { it.second to it.third }),
        "finished" to fit(rows.filter { it.first == "finished" }.map { it.second to it.third }),
      ),
    )
  }
}

/** Logistic regression by batch gradient descent (200 steps, rate 0.5, light L2 on the weights). */
private fun fit(rows: List<Pair<List<Double>, Int>>): List<Double> {
  val weights = MutableList(7) { 0.0 }
  if (rows.isEmpty()) return weights
  repeat(200) {
    val gradient = MutableList(7) { 0.0 }
    for ((features, label) in rows) {
      val z = weights[0] + features.indices.sumOf { weights[it + 1] * features[it] }
      val error = 1.0 / (1.0 + exp(-z)) - label
      gradient[0] += error
      features.forEachIndexed { i, x -> gradient[i + 1] += error * x }
    }
    for (i in weights.indices) {
      val decay = if (i == 0) 0.0 else 0.01 * weights[i]
      weights[i] = (weights[i] - 0.5 * (gradient[i] / rows.size + decay)).coerceIn(-4.0, 4.0)
    }
  }
  return weights
}
