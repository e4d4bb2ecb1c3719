/*
 * Socket envelope of a type and a data payload, read from JSON and written back as bytes.
 */
package com.obdario.common.im.message

import org.json.JSONObject

class SocketMessage() {
    var type = 0
    var data: String = ""
    constructor(msgData: String): this() {
        val jsonObject = JSONObject(msgData)
        type = jsonObject.optInt("type")
        data = jsonObject.optString("data")
    }

    fun toBytes(): ByteArray {
        // data goes in unquoted, so it must already be JSON text.
        val json = """
            {"type":$type,"data":$data}
        """.trimIndent()
        return json.toByteArray()
    }
}
