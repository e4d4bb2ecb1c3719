/*
 * Holds one language option, filled from a server JSON object or a Parcel, and written back out as
 * a Parcel or a reduced JSON string. Both secondary constructors start from the primary
 * constructor's empty defaults, so any field they skip stays an empty string, zero or false.
 * Reading and writing the Parcel must keep the same field order.
 */
package com.obdario.common.model

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import org.json.JSONObject

class LanguageBean() : Parcelable {
    var id: Int = 0
        private set
    var img = ""
        private set
    var language = ""
        private set
    var key = ""
        private set
    var inlandLanguage = ""
        private set
    var inlandKey = ""
        private set
    var group = ""
        private set
    private var recommend = ""
    private var createdAt = ""
    private var updatedAt = ""
    /** 是否选中状态 */
    var isSelected = false

    /**
     * A null object leaves every field at its default; keys that are missing read as empty strings
     * or zero through optString and optInt.
     */
    constructor(json: JSONObject?) : this() {
        json ?: return

        id = json.optInt("id")
        img = json.optString("img")
        language = json.optString("language")
        key = json.optString("key")
        inlandLanguage = json.optString("inland_language")
        // Falls back to the plain name when no inland name arrives, e.g.
        // {"language":"English","key":"en"} yields inlandLanguage "English" and, by the same rule
        // below, inlandKey "en".
        if (TextUtils.isEmpty(inlandLanguage) && !TextUtils.isEmpty(language)) {
            inlandLanguage = language
        }
        inlandKey = json.optString("inland_key")
        if (TextUtils.isEmpty(inlandKey) && !TextUtils.isEmpty(key)) {
            inlandKey = key
        }
        group = json.optString("group")
        recommend = json.optString("recommend")
        createdAt = json.optString("created_at")
        updatedAt = json.optString("updated_at")
    }

    /**
     * Read order must match writeToParcel exactly; the timestamps are not parcelled and come back
     * empty.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        img = parcel.readString()
        language = parcel.readString()
        key = parcel.readString()
        inlandLanguage = parcel.readString()
        inlandKey = parcel.readString()
        group = parcel.readString()
        recommend = parcel.readString()
        isSelected = parcel.readByte() != 0.toByte()
    }

    /**
     * JSON 转换，字段须和 constructor(json:JSONObject?) 中一致
     */
    fun toJsonString(): String {
        // Emits only id, img, language, key, group and recommend; fed back to the JSON
        // constructor, the inland fields are refilled from language and key, while isSelected
        // stays false and the timestamps stay empty.
        return "{\"id\":$id,\"img\":\"$img\",\"language\"" +
                ":\"$language\"," + "\"key\":\"$key\",\"group\":\"$group\"," +
                "\"recommend\":\"$recommend\"}"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(img)
        parcel.writeString(language)
        parcel.writeString(key)
        parcel.writeString(inlandLanguage)
        parcel.writeString(inlandKey)
        parcel.writeString(group)
        parcel.writeString(recommend)
        // isSelected travels as one byte, 1 or 0, and is read back by comparing against zero.
        parcel.writeByte(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = LanguageBeanCreator()
    }

    class LanguageBeanCreator : Parcelable.Creator<LanguageBean> {
        override fun createFromParcel(parcel: Parcel): LanguageBean {
            return createFromParcelData(parcel)
        }

        override fun newArray(size: Int): Array<LanguageBean?> {
            return createArray(size)
        }

        fun createFromParcelData(parcel: Parcel): LanguageBean {
            return LanguageBean(parcel)
        }

        fun createArray(size: Int): Array<LanguageBean?> {
            return arrayOfNulls(size)
        }
    }
}
