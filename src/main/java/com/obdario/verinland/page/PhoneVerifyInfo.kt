/*
 * Parses a phone-verification response, reading phone and verifytoken from its "data" object; a
 * null json or missing "data" leaves both empty, so isValid is false.
 */
package com.obdario.verinland.page

import android.text.TextUtils
import org.json.JSONObject

class PhoneVerifyInfo {
    var phone: String = ""
        private set
    var verifyToken: String = ""
        private set

    constructor()
    constructor(json: JSONObject?) : this() {
        if (json == null)
            return
        val data = json.optJSONObject("data") ?: return
        phone = data.optString("phone")
        verifyToken = data.optString("verifytoken")
    }

    val isValid: Boolean
        get() = !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(verifyToken)
}
