/*
 * Pairs an action id and a device id with the selected assets, and converts that bundle to a wire
 * map and to org.json form and back.
 */
package com.norrovel.android.brain

import com.norrovel.android.peer.PhoneSelectedAsset
import org.json.JSONArray
import org.json.JSONObject

data class BrainImageAttachment(
    val actionId: String,
    val deviceId: String,
    val assets: List<PhoneSelectedAsset>,
) {
    /**
     * Each asset is converted by its own toWireMap, and the assets keep their list order.
     */
    fun toWireMap(): Map<String, Any> = mapOf(
        "actionId" to actionId,
        "deviceId" to deviceId,
        "assets" to assets.map { it.toWireMap() },
    )

    /**
     * Assets are written as a JSONArray in list order, which is the shape fromJson reads back.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("actionId", actionId)
        put("deviceId", deviceId)
        put("assets", JSONArray(assets.map { it.toJson() }))
    }

    companion object {
        /**
         * Throws on a missing key or on an asset count outside one to three, so callers must
         * expect failure.
         */
        fun fromJson(json: JSONObject): BrainImageAttachment {
            val rawAssets = json.getJSONArray("assets")
            val assets = (0 until rawAssets.length()).map { index ->
                PhoneSelectedAsset.fromJson(rawAssets.getJSONObject(index))
            }
            // A stored attachment holds between one and three images.
            require(assets.isNotEmpty() && assets.size <= 3)
            return BrainImageAttachment(
                actionId = json.getString("actionId"),
                deviceId = json.getString("deviceId"),
                assets = assets,
            )
        }
    }
}
