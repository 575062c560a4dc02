package com.norrovel.android.peer

import org.json.JSONObject

/**
 * One photo copied into PhoneSelectedAssetStore; sha256 is the lowercase hex digest of its bytes.
 */
data class PhoneSelectedAsset(
    val assetId: String,
    val displayName: String,
    val mimeType: String,
    val size: Long,
    val sha256: String,
) {
    fun toMap(): Map<String, Any> = mapOf(
        "assetId" to assetId,
        "displayName" to displayName,
        "mimeType" to mimeType,
        "size" to size,
        "sha256" to sha256,
    )

    /**
     * The form put straight into control messages: size goes through toWireValue, as the data of
     * PhoneActionEvent.toControlFields does.
     */
    fun toWireMap(): Map<String, Any?> = toMap().mapValues { toWireValue(it.value) }

    fun toJson(): JSONObject = JSONObject(toMap())

    companion object {
        /**
         * A missing field throws JSONException.
         */
        fun fromJson(json: JSONObject): PhoneSelectedAsset = PhoneSelectedAsset(
            assetId = json.getString("assetId"),
            displayName = json.getString("displayName"),
            mimeType = json.getString("mimeType"),
            size = json.getLong("size"),
            sha256 = json.getString("sha256"),
        )
    }
}
