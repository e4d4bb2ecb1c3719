/*
 * Holds a control message as JSON with type, sendTime and nonce. The String constructor parses it,
 * treating missing keys as 0, and toJson writes the same three keys.
 */
package com.obdario.common.im.message

import org.json.JSONObject

class ControlMessage() {

    var type: Int = 0
    var sendTime: Long = 0
    var nonce: Int = 0

    /**
     * Throws JSONException when jsonData is not a JSON object.
     */
    constructor(jsonData: String) : this() {
        val jsonObject = JSONObject(jsonData)
        type = jsonObject.optInt("type")
        sendTime = jsonObject.optLong("sendTime")
        nonce = jsonObject.optInt("nonce")
    }

    fun toJson(): String {
        val jsonObject = JSONObject()
        jsonObject.put("type", type)
        jsonObject.put("sendTime", sendTime)
        jsonObject.put("nonce", nonce)
        return jsonObject.toString()
    }

    companion object CODES {

        val STATUS_OK = 200
        val STATUS_CREATED = 201

        /** A check request creates an exchange; its reply answers OK. */
        fun requestCode() = STATUS_CREATED

        fun replyCode() = STATUS_OK
    }
}
