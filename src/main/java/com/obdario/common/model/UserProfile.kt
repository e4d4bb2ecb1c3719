/*
 * Builds a user profile from a server JSON object and flattens nested fields into strings that
 * callers read through getters. Only the JSONObject constructor sets values, and after that the
 * object is read-only. Any missing key leaves the default empty string, false or zero.
 * Native-language and target data can arrive in more than one place, and the constructor picks one
 * source by a fixed precedence. The nested UserInfo holds the basic account fields from
 * info.user_info.
 */
package com.obdario.common.model

import org.json.JSONArray
import org.json.JSONObject

class UserProfile {
    /**
     * Replaced by a parsed UserInfo whenever info is present, even if user_info is missing, in
     * which case it keeps the UserInfo defaults.
     */
    private var userInfo: UserInfo = UserInfo()
    private var sig: String = ""    //用户签名
    private var identify: String = ""    //用户id
    private var labels: String = ""    //标签
    /**
     * Holds JSON array text when set, even when the source was a single object, so readers can
     * parse it one way.
     */
    private var nativeInfo: String = ""  //母语
    private var img: String = ""    //头像
    private var nativeKey: String = "" // 母语key
    private var language: String = ""  // 母语语言
    private var target: String = ""  // 目标（组）
    private var oldUser: Boolean = false  //  是否为老用户
    private var token: String = ""
    /**
     * VIP
     */
    private var vip: Boolean = false
    private var overTime: Long = 0

    fun getOverTime() = overTime

    fun getVip() = vip

    constructor() {}

    /**
     * A null object leaves every field at its default. A missing info object does the same for
     * every field except sig, identify, oldUser and token.
     */
    constructor(jsonObject: JSONObject?) {
        if (jsonObject == null) {
            return
        }
        sig = jsonObject.optString("sig")
        identify = jsonObject.optString("identify")
        oldUser = jsonObject.optBoolean("old_user")
        token = jsonObject.optString("token");

        val info = jsonObject.optJSONObject("info")
        if (info != null) {
            val userInfoJsonObject = info.optJSONObject("user_info")
            userInfo = UserInfo(userInfoJsonObject)
            val labelsArray = info.optJSONArray("labels")
            // An absent or empty labels array leaves labels empty; otherwise it holds the array
            // text, e.g. ["a","b"].
            if (labelsArray != null && labelsArray.length() > 0) {
                labels = labelsArray.toString()
            }
            var hasNativeInfo = false
            // optJSONArray and optJSONObject return null when the value has the other type, so at
            // most one of this branch and the next sets nativeInfo from info.native.
            val nativeJsonArray = info.optJSONArray("native")
            if (nativeJsonArray != null && nativeJsonArray.length() > 0) {
                nativeInfo = nativeJsonArray.toString()
                hasNativeInfo = true
            }
            val nativeObject = info.optJSONObject("native")
            if (nativeObject != null) {
                val nativeArray = JSONArray()
                // A lone object is wrapped in a one-item array, e.g. {"key":"en"} becomes
                // [{"key":"en"}].
                nativeArray.put(nativeObject)
                nativeInfo = nativeArray.toString()
                hasNativeInfo = true
            }
            var hasTarget = false
            val targetJsonArray = info.optJSONArray("target")
            if (targetJsonArray != null && targetJsonArray.length() > 0) {
                target = targetJsonArray.toString()
                hasTarget = true
            }

            // nativeKey and language come only from user_info.native, never from info.native.
            if (userInfoJsonObject != null) {
                img = userInfoJsonObject.optString("img") // 头像获取地址

                val nativeJsonObject = userInfoJsonObject.optJSONObject("native")
                if (nativeJsonObject != null) {
                    nativeKey = nativeJsonObject.optString("key")
                    language = nativeJsonObject.optString("language")
                    // user_info.native fills nativeInfo only as a fallback when info.native gave
                    // nothing, so the outer value wins.
                    if (!hasNativeInfo) {
                        val nativeArray = JSONArray()
                        nativeArray.put(nativeJsonObject)
                        nativeInfo = nativeArray.toString()
                    }
                }
                // Same fallback for target: user_info.target is used only when info.target was
                // missing or empty.
                if (!hasTarget) {
                    val targetArray = userInfoJsonObject.optJSONArray("target")
                    if (targetArray != null && targetArray.length() > 0) {
                        target = targetArray.toString()
                    }
                }
            }

            this.vip =  jsonObject.optBoolean("is_vip")
            this.overTime = jsonObject.optLong("over_time");
        }
    }

    fun getUserInfo(): UserInfo {
        return userInfo
    }

    fun getSig(): String {
        return sig
    }

    fun getIdentify(): String {
        return identify
    }

    fun getLabels(): String {
        return labels
    }

    fun getNativeInfo(): String {
        return nativeInfo
    }

    fun getImg(): String {
        return img
    }

    fun getNativeKey(): String {
        return nativeKey
    }

    fun getLanguage(): String {
        return language
    }

    fun getTarget(): String {
        return target
    }

    fun isOldUser(): Boolean {
        return oldUser
    }

    fun getToken(): String {
        return token
    }

    /**
     * Callers can change the public fields, except id, which only the JSON constructor sets.
     */
    class UserInfo {
        var id: Int = 0
            private set
        var name: String = ""
        var age: String = ""
        var sex: String = ""
        var pic: String = ""
        var summary: String = ""  // 描述
        private var fbId: String = "" //FB绑定id

        constructor() {}

        constructor(jsonObject: JSONObject?) {
            if (jsonObject == null) {
                return
            }
            id = jsonObject.optInt("id")
            name = jsonObject.optString("name")
            age = jsonObject.optString("age")
            sex = jsonObject.optString("sex")
            pic = jsonObject.optString("pic")
            // The summary is read from the abstract key.
            summary = jsonObject.optString("abstract")
            fbId = jsonObject.optString("fb_id")
        }
    }
}
