/*
 * Describes one user for list screens, with profile data parsed from a server JSON object. Native
 * language, target languages and labels are kept as raw JSON text and decoded on demand by the
 * getters. Instances move between components as Parcels and also carry local-only fields: last
 * message, item type and span. The Parcel write and read must list the same fields in the same
 * order.
 */
package com.obdario.common.model

import android.os.Parcel
import android.os.Parcelable
import com.orm.dsl.Ignore
import com.obdario.common.adapter.base.entity.ItemTypeProvider
import com.obdario.common.ui.Logger
import org.json.JSONArray
import org.json.JSONObject
import java.util.Random

class PersonBean() : YMBean(), Parcelable, ItemTypeProvider {
    var pid = 0
    var sig = ""
    var identify = ""
    var name = ""
    var age = ""
    var sex = ""
    var pic = ""
    var img = ""
    var native = ""
    var online = 0
    var loadingStatus = 0
    var friendState = 0
    var timezone = ""
    var targetStr = ""
    var labelStr = "[]"

    /**
     * 本地使用
     */
    var isToDelete = false

    var lastMsg = ""
    var lastMsgTime: Long = 0
    var applyNum = 0

    /**
     * Starts at -1 and, like the item type fields below, is kept out of the ORM mapping by Ignore
     * on its backing field.
     */
    @field:Ignore
    var lastMsgState: Int = -1

    /** 本地使用，不从网络中取 */
    var layoutType: Int = 0

    /**
     * Server keys map to differently named fields: id to pid, position to loadingStatus, status to
     * friendState; native keeps an object's JSON text, otherwise its plain string.
     */
    constructor(json: JSONObject?) : this() {
        json ?: return
        pid = json.optInt("id")
        sig = json.optString("sig")
        identify = json.optString("identify")
        img = json.optString("img")
        pic = json.optString("pic")
        name = json.optString("name")
        age = json.optString("age")
        online = json.optInt("online")
        loadingStatus = json.optInt("position")
        sex = json.optString("sex")
        friendState = json.optInt("status")
        json.optJSONObject("native")?.run {
            native = toString()
        } ?: run {
            native = json.optString("native")
        }
        // A missing target or label array is stored as "[]", so later JSONArray parsing sees a
        // valid empty array.
        json.optJSONArray("target")?.run {
            targetStr = this.toString()
        } ?: run {
            targetStr = "[]"
        }
        json.optJSONArray("label")?.run {
            labelStr = this.toString()
        } ?: run {
            labelStr = "[]"
        }
        timezone = json.optString("timezone")
    }

    /**
     * Works only when native holds JSON object text; a plain value such as "en" fails to parse and
     * yields "".
     */
    val nativeStr: String
        get() {
            var str = ""
            try {
                str = JSONObject(native).optString("key")
            } catch (e: Exception) {
            }

            return str
        }

    /**
     * Returns the native object's language field, or "" when native is not object text.
     */
    val nativeDesc: String
        get() {
            var str = ""
            try {
                val jsonObject = JSONObject(native)
                str = jsonObject.optString("key")
                str = jsonObject.optString("language")
            } catch (e: Exception) {
            }

            return str
        }

    /**
     * Collects entries in order, taking language from objects, keeping strings as they are and
     * skipping other types, then indexes by pos. Example: [{"language":"English"},"fr"] gives "fr"
     * for pos 1 and "" for pos 2; a negative pos throws inside the try and also gives "".
     */
    fun getTargetDesc(pos: Int): String {
        val list = ArrayList<String>()
        try {
            val targetArray = JSONArray(targetStr)
            val length = targetArray.length()
            for (i in 0 until length) {
                val obj = targetArray.get(i)
                if (obj is JSONObject) {
                    list.add(obj.optString("language"))
                } else if (obj is String) {
                    list.add(obj)
                }
            }
            if (!list.isEmpty() && list.size > pos)
                return list.get(pos)
        } catch (e: Exception) {
        }

        return ""
    }

    /**
     * lastMsg, lastMsgTime, applyNum, isToDelete, layoutType, lastMsgState and the item type
     * fields are not parcelled and come back at their defaults.
     */
    constructor(parcel: Parcel) : this() {
        pid = parcel.readInt()
        sig = parcel.readString()
        identify = parcel.readString()
        name = parcel.readString()
        age = parcel.readString()
        online = parcel.readInt()
        loadingStatus = parcel.readInt()
        sex = parcel.readString()
        pic = parcel.readString()
        img = parcel.readString()
        native = parcel.readString()
        targetStr = parcel.readString()
        friendState = parcel.readInt()
        timezone = parcel.readString()
        labelStr = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(pid)
        parcel.writeString(sig)
        parcel.writeString(identify)
        parcel.writeString(name)
        parcel.writeString(age)
        parcel.writeInt(online)
        parcel.writeInt(loadingStatus)
        parcel.writeString(sex)
        parcel.writeString(pic)
        parcel.writeString(img)
        parcel.writeString(native)
        parcel.writeString(targetStr)
        parcel.writeInt(friendState)
        parcel.writeString(timezone)
        parcel.writeString(labelStr)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Same walk as getTargetDesc but takes key from object entries; an unparsable targetStr
     * returns an empty list.
     */
    fun getTargetList(): ArrayList<String> {
        val list = ArrayList<String>()
        try {
            val targetArray = JSONArray(targetStr)
            val length = targetArray.length()
            for (i in 0..length - 1) {
                val obj = targetArray.get(i)
                if (obj is JSONObject) {
                    list.add(obj.optString("key"))
                } else if (obj is String) {
                    list.add(obj)
                }
            }
        } catch (e: Exception) {
        }

        return list
    }

    /**
     * labelStr must hold JSON array text, because parse errors propagate from here. Each entry
     * gets a random first Label argument from 0 to 3; with no object or string entries, random
     * adjectives are used instead.
     */
    fun getLabelList(): ArrayList<Label> {
        val list = ArrayList<Label>()
        Logger.log("xxnjdlys", labelStr)
        val labelArray = JSONArray(labelStr)
        val length = labelArray.length()
        for (i in 0..length - 1) {
            val obj = labelArray.get(i)
            if (obj is JSONObject) {
                val tag = obj.optString("tag")
                val color = obj.optString("color")
                val pos = Random().nextInt(4)
                list.add(Label(pos, tag, color))
            } else if (obj is String) {
                val pos = Random().nextInt(4)
                list.add(Label(pos, obj, ""))
            }
        }
        if (list.isEmpty()) {
            return getRandomLabelList()
        }
        return list
    }

    /**
     * Makes at most one random draw per adjective (18), keeps only unseen words and stops once
     * three are held; repeated draws can leave fewer. Here the first Label argument is the
     * adjective's index.
     */
    private fun getRandomLabelList(): ArrayList<Label> {
        val list = ArrayList<Label>()
        val listTemp = ArrayList<String>()
        val length = PersonAdjectives.getAdjectives().size
        for (i in 0..length - 1) {
            if (listTemp.size == 3) {
                return list
            }
            val pos = Random().nextInt(length)
            val str = PersonAdjectives.getAdjectives()[pos]
            if (!listTemp.contains(str)) {
                listTemp.add(str)
                list.add(Label(pos, str, ""))
            }
        }
        return list
    }

    @field:Ignore
    var mainItemType: Int = 12

    @field:Ignore
    var spanSize: Int = 1

    override fun getItemType(): Int {
        return mainItemType
    }

    fun setItemType(mainItemType: Int, spanSize: Int) {
        this.mainItemType = mainItemType
        this.spanSize = spanSize
    }

    /**
     * The one-argument form also resets spanSize to 1, discarding any span set earlier.
     */
    fun setItemType(mainItemType: Int) {
        this.mainItemType = mainItemType
        this.spanSize = 1
    }

    fun setSpan(span: Int) {
        this.spanSize = span
    }

    companion object {
        @JvmField
        val CREATOR = PersonBeanCreator()
    }

    class PersonBeanCreator : Parcelable.Creator<PersonBean> {
        override fun createFromParcel(parcel: Parcel): PersonBean {
            return createFromParcelData(parcel)
        }

        override fun newArray(size: Int): Array<PersonBean?> {
            return createArray(size)
        }

        fun createFromParcelData(parcel: Parcel): PersonBean {
            return PersonBean(parcel)
        }

        fun createArray(size: Int): Array<PersonBean?> {
            return arrayOfNulls(size)
        }
    }
}
