/*
 * Scores and learns two logistic heads, addressed and finished, that share the same six-feature
 * input. probability reads a head's weights and returns a sigmoid score. fromWire rebuilds a model
 * from a decoded map, and train fits fresh weights from feedback rows. Each path returns a new
 * model, so the init bounds checks also apply to wire data and to trained output.
 */
package com.norrovel.android.brain.personalization

import kotlin.math.exp

data class ControlModel(
    val version: String = "base-v1",
    val samples: Int = 0,
    val addressed: List<Double> = List(7) { 0.0 },
    val finished: List<Double> = List(7) { 0.0 }
) {
    init {
        // The cap of 500 samples matches the row limit in train.
        require(samples in 0..500 && version.length in 1..80)
        // Each head holds a bias followed by one weight per feature.
        require(listOf(addressed, finished).all { w -> w.size == 7 && w.all { it.isFinite() && it in -4.0..4.0 } })
    }
    fun probability(head: String, features: List<Double>): Double {
        require(head == "addressed" || head == "finished")
        require(features.size == 6 && features.all { it.isFinite() && it in 0.0..1.0 })
        val w = if (head == "addressed") addressed else finished
        // Bias plus the dot product of the features and weights: with a bias of 0 and all features
        // 0, z is 0 and the probability is 0.5.
        val z = features.indices.sumOf { i -> w[i + 1] * features[i] } + w[0]
        // Clamping z to ±30 keeps exp finite, so the result stays strictly between 0 and 1.
        return 1.0 / (1.0 + exp(-z.coerceIn(-30.0, 30.0)))
    }
    companion object {
        fun wireRevision(value: Any?): Long {
            val number = value as? Number ?: error("Invalid revision")
            val result = number.toLong()
            // 2^53−1 is the largest integer a double holds exactly, and the equality check rejects
            // fractions: 2.5 truncates to 2, and 2.0 ≠ 2.5.
            require(number.toDouble().isFinite() && result in 1..((1L shl 53) - 1) && number.toDouble() == result.toDouble())
            return result
        }
        fun fromWire(value: Map<*, *>): ControlModel {
            require((value["schema"] as? Number)?.toDouble() == 1.0 && value["mode"] == "shadow")
            val samples = value["samples"] as? Number ?: error("Invalid sample count")
            // Only integral counts pass; the 0..500 range is left to the init check.
            require(samples.toDouble().isFinite() && samples.toDouble() == samples.toInt().toDouble())
            val version = value["version"] as String
            // A missing list or a non-numeric entry throws, while length and range are checked by
            // init.
            fun weights(name: String) = (value[name] as List<*>).map { (it as Number).toDouble() }
            return ControlModel(version, samples.toInt(), weights("addressed"), weights("finished"))
        }
        fun train(rows: List<ControlFeedback>, version: String): ControlModel {
            // Rows sharing an id collapse to the last one, and sorting by id fixes the update
            // order whatever the input order.
            val unique = rows.associateBy { it.id }.values.sortedBy { it.id }; require(unique.size <= 500)
            val addressed = MutableList(7) { 0.0 }; val finished = MutableList(7) { 0.0 }
            unique.forEach { require(it.head in listOf("addressed", "finished") && it.label in 0..1) }
            // Logistic regression by stochastic gradient descent with L2 decay, weights clamped to [-4, 4].
            repeat(12) { unique.forEach { row ->
                val old = ControlModel(addressed = addressed, finished = finished); val error = row.label - old.probability(row.head, row.features)
                val w = if (row.head == "addressed") addressed else finished
                // Index 0 is the bias and takes input 1.0: with label 1 and a prediction of 0.5, a
                // bias of 0 becomes 0.12 × 0.5 = 0.06.
                for (i in w.indices) w[i] = (w[i] + 0.12 * (error * (if (i == 0) 1.0 else row.features[i - 1]) - 0.005 * w[i])).coerceIn(-4.0, 4.0)
            } }
            // samples counts the deduplicated rows.
            return ControlModel(version, unique.size, addressed.toList(), finished.toList())
        }
    }
}
