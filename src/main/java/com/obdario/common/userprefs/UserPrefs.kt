/*
 * Persists the signed-in user's profile, session credentials, VIP state and usage counters as
 * key-value entries through PrefsUtil. Each getter passes a default and casts the result, so the
 * type read must match the type each setter writes. saveUserInfo turns a server JSON object into
 * stored fields, and logout blanks the identity fields. isLogin reads login state from the stored
 * id, IM id and IM sign, not from the IS_LOGIN entry. canTranslate and recordTranslateUse form a
 * usage quota that VIP privilege bypasses.
 */
package com.obdario.common.userprefs

import android.content.Context
import android.text.TextUtils
import com.obdario.common.model.LanguageBean
import com.obdario.common.model.UserProfile
import com.obdario.common.ui.PrefsUtil
import org.json.JSONArray
import org.json.JSONObject

object UserPrefs {
    /**
     * These string values are the stored keys, so renaming one leaves data saved under the old key
     * unreachable.
     */
    private const val USER_ID = "user_id"
    private const val USER_IM_ID = "user_im_id"
    private const val USER_IM_SIGN = "user_im_sign"
    private const val USER_PIC = "user_pic"
    private const val USER_NAME = "user_name"
    private const val USER_AGE = "user_age"
    private const val USER_ABSTRACT = "user_abstract"
    private const val USER_GENDER = "user_gender"
    private const val USER_NATIVE_LANG = "user_native_lang"
    private const val USER_TARGET_LANG = "user_target_lang"
    private const val USER_NATIVE_NAME = "user_native_name"
    private const val USER_NATIVE_ICON = "user_native_icon"
    private const val USER_NATIVE_SHORT = "user_native_short"
    private const val SERVER_TOKEN = "server_token"
    private const val USER_IS_OLD = "user_is_old"
    private const val OVER_TIME_VIP: String = "over_time_vip"
    private const val USER_LOGIN_WAY = "user_login_way"
    private const val USER_TRANSLATE_DATE = "user_translate_date"
    private const val USER_LAST_TRANSLATE_NATIVE = "user_last_translate_native"
    private const val USER_LAST_TRANSLATE_TARGET = "user_last_translate_target"
    private const val SEND_MSG_NUM: String = "send_msg_num"
    private const val USER_LABEL_JSON = "user_label_json"
    private const val IS_LOGIN = "user_is_login"
    private const val IS_VIP = "IS_VIP"
    /**
     * Holds the allowed translation total; this object only reads it, with a default of 10.
     */
    private const val TRANSLATE_NUM_KEY = "ONLINE_TRANSLATE_NUM"
    private const val USE_TRANSLATE_NUM = "user_translate_num"

    fun setUserId(context: Context, id: Int) = PrefsUtil.putValue(context, USER_ID, id)
    /**
     * Zero doubles as the no-user value, which isLogin and saveUserInfo both depend on.
     */
    fun getUserId(context: Context) = PrefsUtil.getValue(context, USER_ID, 0) as Int

    fun setUserImId(context: Context, userIMId: String) =
        PrefsUtil.putValue(context, USER_IM_ID, userIMId)

    fun getUserImId(context: Context) = PrefsUtil.getValue(context, USER_IM_ID, "") as String
    fun setUserImSign(context: Context, userSign: String) =
        PrefsUtil.putValue(context, USER_IM_SIGN, userSign)

    fun getUserImSign(context: Context) = PrefsUtil.getValue(context, USER_IM_SIGN, "") as String

    fun setUserPic(context: Context, pic: String) = PrefsUtil.putValue(context, USER_PIC, pic)
    fun getUserPic(context: Context) = PrefsUtil.getValue(context, USER_PIC, "") as String

    fun setUserName(context: Context, name: String) = PrefsUtil.putValue(context, USER_NAME, name)
    fun getUserName(context: Context) = PrefsUtil.getValue(context, USER_NAME, "") as String

    fun getUserNativeIcon(context: Context) =
        PrefsUtil.getValue(context, USER_NATIVE_ICON, "") as String

    fun setUserNativeIcon(context: Context, icon: String) =
        PrefsUtil.putValue(context, USER_NATIVE_ICON, icon)

    fun setUserNativeName(context: Context, name: String) =
        PrefsUtil.putValue(context, USER_NATIVE_NAME, name)

    fun getUserNativeShort(context: Context): String =
        PrefsUtil.getValue(context, USER_NATIVE_SHORT, "") as String

    fun setUserNativeShort(context: Context, key: String) =
        PrefsUtil.putValue(context, USER_NATIVE_SHORT, key)

    fun setUserIsOld(context: Context, isOld: Boolean) =
        PrefsUtil.putValue(context, USER_IS_OLD, isOld)

    fun getUserIsOld(context: Context) = PrefsUtil.getValue(context, USER_IS_OLD, false) as Boolean

    fun setUserAbstract(context: Context, s: String) =
        PrefsUtil.putValue(context, USER_ABSTRACT, s)

    fun getUserAbstract(context: Context) = PrefsUtil.getValue(context, USER_ABSTRACT, "") as String

    fun setUserAge(context: Context, age: String) = PrefsUtil.putValue(context, USER_AGE, age)
    fun getUserAge(context: Context) = PrefsUtil.getValue(context, USER_AGE, "") as String

    fun setUserNativeLang(context: Context, s: String) =
        PrefsUtil.putValue(context, USER_NATIVE_LANG, s)

    /**
     * The "[]" default is an empty JSON array, so hasLanguages can parse it; logout stores ""
     * instead, and hasLanguages skips empty strings, so both give no languages.
     */
    fun getUserNativeLang(context: Context) = PrefsUtil.getValue(context, USER_NATIVE_LANG, "[]") as String

    fun setLastTranslateNative(
        context: Context,
        str: String
    ) {
        PrefsUtil.putValue(context, USER_LAST_TRANSLATE_NATIVE, str)
    }

    fun getLastTranslateNative(
        context: Context
    ): String = PrefsUtil.getValue(context, USER_LAST_TRANSLATE_NATIVE, "") as String

    fun getLastTranslateTarget(
        context: Context
    ): String = PrefsUtil.getValue(context, USER_LAST_TRANSLATE_TARGET, "") as String

    fun setLastTranslateTarget(
        context: Context,
        str: String
    ) {
        PrefsUtil.putValue(context, USER_LAST_TRANSLATE_TARGET, str)
    }

    fun setUserTargetLang(context: Context, target: String) =
        PrefsUtil.putValue(context, USER_TARGET_LANG, target)

    fun getUserTargetLang(context: Context) = PrefsUtil.getValue(context, USER_TARGET_LANG, "[]") as String

    fun setUserGender(context: Context, gender: String) =
        PrefsUtil.putValue(context, USER_GENDER, gender)

    fun getUserGender(context: Context) = PrefsUtil.getValue(context, USER_GENDER, "") as String

    fun setServerToken(context: Context, token: String) =
        PrefsUtil.putValue(context, SERVER_TOKEN, token)

    fun getServerToken(context: Context) = PrefsUtil.getValue(context, SERVER_TOKEN, "") as String

    /**
     * Stored as a Long; getOverTimeVip casts to Long with a 0L default, so another numeric type
     * under this key would fail the cast.
     */
    fun setOverTimeVip(context: Context, l: Long) {
        PrefsUtil.putValue(context, OVER_TIME_VIP, l)
    }

    fun getOverTimeVip(context: Context): Long {
        return PrefsUtil.getValue(context, OVER_TIME_VIP, 0L) as Long
    }

    @JvmStatic
    fun setUserLoginWay(context: Context, loginWay: Int) {
        PrefsUtil.putValue(context, USER_LOGIN_WAY, loginWay)
    }

    @JvmStatic
    fun getUserLoginWay(context: Context): Int {
        return PrefsUtil.getValue(context, USER_LOGIN_WAY, 0) as Int
    }

    /**
     * Resetting id to 0 and the IM id and sign to "" is what makes isLogin return false. Native
     * icon, name and short key, the VIP flag, VIP over-time, old-user flag, translation and
     * message counters and last translate pair are left as they are.
     */
    fun logout(context: Context) {
        PrefsUtil.putValue(context, IS_LOGIN, false)
        setUserImSign(context, "")
        setUserImId(context, "")
        setUserId(context, 0)
        setUserPic(context, "")
        setUserName(context, "")
        setUserAge(context, "")
        setUserGender(context, "")
        setUserAbstract(context, "")
        setUserNativeLang(context, "")
        setUserTargetLang(context, "")
        setServerToken(context, "")
        setUserLoginWay(context, 0)
        PrefsUtil.putValue(context, USER_LABEL_JSON, "")
    }


    /**
     * A null object returns without writing anything. Guarded fields keep their earlier values
     * when the response has them empty. Icon, native name, native short key, VIP flag, VIP
     * over-time, old-user flag and abstract are always overwritten, even with empty values.
     */
    fun saveUserInfo(json: JSONObject?, context: Context) {
        if (json == null) return
        val user = UserProfile(json)
        if (!TextUtils.isEmpty(user.getSig())) {
            setUserImSign(context, user.getSig())
        }
        setUserNativeIcon(context, user.getImg())
        setUserNativeName(context, user.getLanguage())
        setUserNativeShort(context, user.getNativeKey())
        PrefsUtil.putValue(context, IS_VIP, user.getVip())
        setOverTimeVip(context, user.getOverTime())
        if (!TextUtils.isEmpty(user.getIdentify())) {
            setUserImId(context, user.getIdentify())
        }
        setUserIsOld(context, user.isOldUser())
        // A zero id is skipped so a partial response cannot wipe the stored id and log the user
        // out.
        if (user.getUserInfo().id != 0) {
            setUserId(context, user.getUserInfo().id)
        }
        if (!TextUtils.isEmpty(user.getUserInfo().pic)) {
            setUserPic(context, user.getUserInfo().pic)
        }
        if (!TextUtils.isEmpty(user.getUserInfo().name)) {
            setUserName(context, user.getUserInfo().name)
        }
        if (!TextUtils.isEmpty(user.getUserInfo().age)) {
            setUserAge(context, user.getUserInfo().age)
        }
        if (!TextUtils.isEmpty(user.getUserInfo().sex)) {
            setUserGender(context, user.getUserInfo().sex)
        }
        // Unguarded, so an empty summary clears any stored abstract.
        setUserAbstract(context, user.getUserInfo().summary)
        if (!TextUtils.isEmpty(user.getNativeInfo())) {
            setUserNativeLang(context, user.getNativeInfo())
        }
        if (!TextUtils.isEmpty(user.getTarget())) {
            setUserTargetLang(context, user.getTarget())
        }
        val token = user.getToken()
        if (!TextUtils.isEmpty(token)) {
            setServerToken(context, token)
        }
        if (!TextUtils.isEmpty(user.getLabels())) {
            PrefsUtil.putValue(context, USER_LABEL_JSON, user.getLabels())
        }
    }

    /**
     * All three values are required. For example, id 42 with an IM id but an empty sign gives
     * false.
     */
    fun isLogin(context: Context): Boolean =
        (getUserId(context) != 0 && !TextUtils.isEmpty(getUserImId(context)) && !TextUtils.isEmpty(
            getUserImSign(context)
        ))

    /**
     * True if any one of the stored VIP flag, VipStatus.isThisMonthVip or VipStatus.isPurchasedVip
     * is true. All three are read, with no early return.
     */
    fun hasVipPrivilege(context: Context): Boolean {
        val vip = PrefsUtil.getValue(context, IS_VIP, false) as Boolean
        val thisMonthVip = VipStatus.isThisMonthVip(context)
        val purchasedVip = VipStatus.isPurchasedVip(context)
        return vip || thisMonthVip || purchasedVip
    }

    fun isVip(context: Context): Boolean {
        return PrefsUtil.getValue(context, IS_VIP, false) as Boolean

    }

    /**
     * 判断翻译次数是否还能翻译
     */
    fun canTranslate(context: Context): Boolean {
        // Any VIP privilege skips the counters entirely, so VIP use never hits the limit.
        if (hasVipPrivilege(context)) return true
        // A use count equal to the total fails. For example, with a total of 10 and a count of 10
        // the result is false.
        val totalNum = PrefsUtil.getValue(context, TRANSLATE_NUM_KEY, 10) as Int
        val useNum = PrefsUtil.getValue(context, USE_TRANSLATE_NUM, 0) as Int
        // With the default total of 10 the user passes at use counts 0 through 9.
        return (useNum < totalNum)
    }

    /**
     * 记录翻译次数的使用
     */
    fun recordTranslateUse(context: Context) {
        // Increments the count without checking the limit, so the count can grow past the total.
        // The timestamp stored under USER_TRANSLATE_DATE is not read anywhere in this object.
        val useNum = PrefsUtil.getValue(context, USE_TRANSLATE_NUM, 0) as Int

        PrefsUtil.putValue(context,USER_TRANSLATE_DATE,System.currentTimeMillis())
        PrefsUtil.putValue(context, USE_TRANSLATE_NUM, useNum + 1)
    }

    fun increaseSendMsgNum(context: Context) {
        // Read then write: with no stored value the count goes from the default 0 to 1.
        PrefsUtil.putValue(context, SEND_MSG_NUM, getSendMsgNum(context) + 1)
    }

    fun getSendMsgNum(context: Context): Int {
        return PrefsUtil.getValue(
            context,
            SEND_MSG_NUM,
            0
        ) as Int
    }

    /**
     * Builds a space-separated string of LanguageBean keys for each stored array. A string is
     * non-empty whenever its array has at least one element, even one whose key is empty. Invalid
     * JSON makes the JSONArray constructor throw JSONException, and an element that is not a
     * JSONObject fails the cast.
     */
    fun hasLanguages(context: Context): Boolean {
        val userNativeLang = getUserNativeLang(context)
        val userTargetLang = getUserTargetLang(context)
        var nativeString = ""
        var targetLang = ""
        if (!TextUtils.isEmpty(userNativeLang)) {
            val langArray = JSONArray(userNativeLang)

            for (i in 0 until langArray.length()) {
                val any = langArray.get(i) as JSONObject
                nativeString += " " + LanguageBean(any).key
            }
        }
        if (!TextUtils.isEmpty(userTargetLang)) {
            val langArray = JSONArray(userTargetLang)
            for (i in 0 until langArray.length()) {
                val any = langArray.get(i) as JSONObject
                targetLang += " " + LanguageBean(any).key
            }
        }
        // True only when both arrays have at least one entry. For example, a native array of one
        // object with a target of "[]" gives false.
        return !(TextUtils.isEmpty(nativeString) || TextUtils.isEmpty(targetLang))
    }
}
