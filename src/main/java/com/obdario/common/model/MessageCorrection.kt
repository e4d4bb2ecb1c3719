/*
 * Holds a message's original text next to its translated and corrected result, plus state codes
 * and local progress flags, and round-trips through the JSONObject constructor and toJsonString.
 */
package com.obdario.common.model

import org.json.JSONObject

open class MessageCorrection() {
    companion object {
        val STATE_IDLE = 0
        val STATE_PENDING = 1
        val STATE_DONE = 2
        val STATE_FAILED = 3

       private const val OPTION_COUNT = 4
    }
    /**
     * 原消息
     */
    var primaryText: String = ""
    /**
     * 翻译以及纠错结果
     */
    var reviseText: String = ""
    /**
     * 状态
     */
    var messageState = 0
    /**
     * 选项状态
     */
    var optionState: Int = MessageCorrection.STATE_IDLE
    /**
     * 本地使用的字段，是否完成纠错
     */
    var isCorrection = false
    /**
     * 本地使用的字段，是否完成翻译
     */
    var isTranslate = false

    /**
     * A null object keeps the defaults; optionState falls back to STATE_IDLE when absent, and
     * other missing keys give empty text, zero or false.
     */
    constructor(json: JSONObject?) : this() {
        json ?: return
        primaryText = json.optString("primaryText")
        messageState = json.optInt("messageState")
        reviseText = json.optString("reviseText")
        isCorrection = json.optBoolean("isCorrection")
        isTranslate = json.optBoolean("isTranslate")
        optionState = json.optInt("optionState", MessageCorrection.STATE_IDLE)
    }

    /**
     * JSON 转换，字段须和 constructor(json:JSONObject?) 中一致
     */
    fun toJsonString(): String {
        // isTranslate and optionState are written as quoted strings, which optBoolean and optInt
        // in the constructor coerce back, while JSONObject.quote escapes quotes and control
        // characters in both texts.
        return  "{\"isCorrection\":$isCorrection,\"isTranslate\":\"$isTranslate\"," +
                "\"messageState\":$messageState,\"reviseText\":${JSONObject.quote(reviseText)}," +
                "\"optionState\":\"$optionState\",\"primaryText\":${JSONObject.quote(primaryText)}}"
    }
}
