/*
 * Builds and sends every HTTP call the app makes to its backend, and gathers the device and user
 * details attached to each request. initDeviceInfo fills the cached device fields once;
 * buildBaseParams and buildParams copy those fields, plus per-call values such as the timestamp,
 * into a RequestParams. Each endpoint method then appends the path to getBaseUrl(), adds its own
 * params or form body, and hands the request to HttpClient.getLazyInstance(). Results go back
 * through the caller's ApiCallback, except for the push, token, tool-setting and IM-state calls,
 * which use the nested handlers declared here.
 */
package com.obdario.common.api

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Base64
import com.core.app.util.SystemInfo
import com.obdario.common.ui.AppContext
import com.obdario.common.ui.ChannelUtil
import com.obdario.common.ui.DeviceUtil
import com.obdario.common.ui.Logger
import com.obdario.common.ui.NetworkUtil
import com.obdario.common.ui.PackageInfoCache
import com.obdario.common.ui.PrefsUtil
import com.obdario.common.ui.PHONE_LOGIN_WAY
import com.obdario.common.userprefs.UserPrefs
import java.io.File
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide singleton, so the device fields below are shared by every request after
 * initDeviceInfo runs.
 */
object ApiClient {
    private var baseUrl: String = "https://app.example/"
    private var inlandUrl = "https://inland.example/"
    private var testUrl = "https://test.app.example/"
    private var testPortUrl = "https://test.app.example:30002/"
    private var devUrl = "https://dd.app.example"

    private var channel = ""
    private var versionCode = 0
    private var deviceId = ""
    private var phoneType = ""
    private var osVersion = ""
    private var vmInfo = ""

    /**
     * A JVM system property "api.base.url", when set, wins over the flavor checks and is returned
     * unchanged. Endpoint methods concatenate paths onto it, so it needs a trailing slash.
     */
    fun getBaseUrl(): String{
        System.getProperty("api.base.url")?.let { return it }
        val flavor = AppContext.flavor.toLowerCase()
        return when {
            // The checks run in order, so a flavor containing both "beta" and "inland" resolves to
            // testUrl.
            flavor.contains("beta") -> testUrl
            flavor.contains("inland") -> inlandUrl
            // The overseas branch and the fallback return the same URL, so any flavor matching
            // none of the keywords also gets baseUrl.
            flavor.contains("overseas") -> baseUrl
            else -> baseUrl
        }
    }

    /**
     * Must run before any request is built, or buildBaseParams sends the field defaults: empty
     * strings and version 0.
     */
    @SuppressLint("HardwareIds")
    fun initDeviceInfo(context: Context){
        channel = ChannelUtil.getChannel(context)
        try {
            versionCode = PackageInfoCache.getInstance().getVersionCode(context, context.packageName)
            val versionName = PackageInfoCache.getInstance().getVersionName(context, context.packageName)
            // With Base64.DEFAULT, Android wraps lines and ends the encoded text with a newline,
            // and "vm" carries that text as is.
            vmInfo= Base64.encodeToString(versionName.toByteArray(), Base64.DEFAULT)
        }catch (e: Exception){
            // Only versionCode is reset here, so if the lookup throws, vmInfo keeps its previous
            // value, empty on first run.
            versionCode= -1
        }
        try {
            deviceId = Settings.Secure.getString(context.contentResolver,
                    Settings.Secure.ANDROID_ID)
            Logger.log("xxnjdlys", "androidId: $deviceId")
        }catch (e: Exception){
            // The literal "unknow" is sent as the device id whenever reading ANDROID_ID throws.
            deviceId = "unknow"
        }
        phoneType = Build.MODEL
        osVersion = Build.VERSION.RELEASE
    }

    /**
     * Carries only the values cached by initDeviceInfo plus the flavor; it has no user, locale or
     * time fields, which buildParams adds on top.
     */
    fun buildBaseParams(): RequestParams {
        val params = RequestParams()
        params.put("deviceid", deviceId)
        params.put("phonetype", phoneType)
        params.put("osver", osVersion)
        params.put("c", channel)
        // Holds -1 when the package lookup failed in initDeviceInfo.
        params.put("v", versionCode)
        params.put("dev", "android")
        params.put("vm", vmInfo)
        params.put("f", AppContext.flavor)

        return params
    }

    /**
     * Called freshly for each request, so every request gets its own RequestParams and a current
     * timestamp.
     */
    fun buildParams(context: Context): RequestParams{

        val params  = buildBaseParams()

        // The user id is always put, with whatever UserPrefs returns, even before login.
        params.put("uid", UserPrefs.getUserId(context)) // 用户id

        val timezone = DeviceUtil.getTimeZone()
        if (!TextUtils.isEmpty(timezone)) {
            params.put("timezone", timezone)
        }

        val iso = NetworkUtil.getSimCountry(context)
        // Only a null check here, so an empty SIM country string is still sent, unlike timezone,
        // language and country, which skip empty values.
        if (null != iso) {
            params.put("sim_iso", iso)
        }

        // Milliseconds since the epoch at build time, not at send time.
        params.put("timestamp", System.currentTimeMillis())

        var language = SystemInfo.language
        if (!TextUtils.isEmpty(language)) {
            params.put("language", language)
        }

        val country = SystemInfo.country
        if (!TextUtils.isEmpty(country)) {
            params.put("country_code", country)
        }

        return params
    }

    fun getNative(context: Context, handler: ApiCallback){
        // Same shape as most endpoints below: base URL plus path, common params, and the caller's
        // handler passed straight through.
        val url = getBaseUrl() + "api/v2/getnative"

        HttpClient.getLazyInstance().get(url, buildParams(context), handler)
    }

    fun getTarget(context: Context, handler: ApiCallback){
        val url = getBaseUrl() + "api/v2/gettarget"

        HttpClient.getLazyInstance().get(url, buildParams(context), handler)
    }

    fun saveLanguage(context: Context, saveLanguageInfo: String, handler: ApiCallback){
        val postBody = FormBody.Builder()
                .add("info", saveLanguageInfo)
                .build()
        val url = getBaseUrl() + "api/v2/savelanguage"

        // For POST calls the common params travel separately from the form body, and the body
        // carries only the single "info" field.
        HttpClient.getLazyInstance().post(url, buildParams(context), postBody, handler)
    }


    fun sayHelloNew(context: Context, flag: Int, handler: ApiCallback) {

        val params = buildParams(context)
        params.put("flag", flag)


        val url = getBaseUrl() + "api/v2/sayhellonew"

        HttpClient.getLazyInstance().get(url, params, handler)
    }

    fun guessLike(context: Context, handler: ApiCallback){

        val params = buildParams(context)
        val url = getBaseUrl() + "api/v2/guesslike"

        HttpClient.getLazyInstance().get(url, params, handler)
    }

    fun anotherLike(context: Context, handler: ApiCallback){

        val params = buildParams(context)
        val url = getBaseUrl() + "api/v2/anotherlike"

        HttpClient.getLazyInstance().get(url, params, handler)
    }

    /**
     * 规则搜索
     */
    fun loadScreen(context: Context, map: HashMap<String, String>, handler: ApiCallback) {

        val params = buildParams(context)

        // Map entries are added after the common params; a pair whose key or value is empty is
        // skipped. For example, {"age":"20","city":""} adds only age=20.
        if (!map.isEmpty()) {
            for ((key, value) in map) {
                // Writes every pair to standard output, including the skipped ones.
                println(key + " = " + value)
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    params.put(key, value)
                }
            }
        }
        val url = getBaseUrl() + "api/v2/screen1"

        HttpClient.getLazyInstance().get(url, params, handler)
    }

    fun productsInland(context: Context, handler: ApiCallback) {

        val params = buildParams(context)

        val url = getBaseUrl() + "api/v2/productsinland"

        HttpClient.getLazyInstance().get(url, params, handler)
    }

    fun createWxOrder(context: Context, pid: Int, handler: ApiCallback){

        val params = buildParams(context)
        params.put("pid", pid)

        val url = getBaseUrl() + "api/pay/wxorder"

        HttpClient.getLazyInstance().get(url, params, handler)
    }

    fun getPayStatus(context: Context, orderId: String, handler: ApiCallback){

        val params = buildParams(context)
        params.put("orderid", orderId)

        val url = getBaseUrl() + "api/get/paystatus"

        HttpClient.getLazyInstance().get(url, params, handler)
    }

    fun getAcrossPic(context: Context, handler: ApiCallback){

        val params = buildParams(context)
        val url = getBaseUrl() + "api/v2/get/acrosspic"

        HttpClient.getLazyInstance().get(url, params, handler)
    }

    fun getAcross(context: Context, sex: Int, handler: ApiCallback){

        val params = buildParams(context)
        params.put("sex", sex)

        val url = getBaseUrl() + "api/v2/get/across"

        HttpClient.getLazyInstance().get(url, params, handler)
    }

    /**
     * 添加关注的朋友
     */
    fun addUserFriend(context: Context, addFriendInfo: String, handler: ApiCallback) {

        val postBody = FormBody.Builder()
                .add("info", addFriendInfo)
                .build()

        val url = getBaseUrl() + "api/v2/add/userfriend"

        HttpClient.getLazyInstance().post(url, buildParams(context), postBody, handler)
    }

    /**
     * 聊天栏 过滤标签
     */
    fun selectRule(context: Context, handler: ApiCallback) {

        val url = getBaseUrl() + "api/v2/selectrule"

        HttpClient.getLazyInstance().get(url, buildParams(context), handler)
    }

    /**
     * 聊天过滤标签保存
     */
    fun saveSelectRule(context: Context, talkFilterInfo: String, handler: ApiCallback) {

        val postBody = FormBody.Builder()
                .add("info", talkFilterInfo)
                .build()

        val url = getBaseUrl() + "api/v2/saveselectrule"

        HttpClient.getLazyInstance().post(url,  buildParams(context), postBody, handler)
    }

    /**
     * v2：这个接口用来获取用户的个人中心资料
     */
    fun userCenter(context: Context, handler: ApiCallback) {
        val url = getBaseUrl() + "api/v2/usercenter"

        HttpClient.getLazyInstance().get(url, buildParams(context), handler)
    }

    /**
     * The given url is used exactly as passed, with no base URL prefix, and it still gets the
     * common params.
     */
    fun requestUrl(context: Context, url: String, handler: ApiCallback){

        HttpClient.getLazyInstance().get(url, buildParams(context), handler)
    }

    /**
     * v2：这个接口用来更新用户的个人中心资料
     */
    fun updateUserCenter(context: Context, userInfoJson: String, handler: ApiCallback) {

        val postBody = FormBody.Builder()
                .add("info", userInfoJson)
                .build()

        val url = getBaseUrl() + "api/v2/usercenter/update"

        HttpClient.getLazyInstance().post(url, buildParams(context), postBody, handler)
    }

    /**
     * 获取关注的达人列表
     */
    fun getUserFriendNew(context: Context, handler: ApiCallback) {
        val url = getBaseUrl() + "api/v2/get/userfriendnew"

        // Only endpoint here that uses getWithCacheControl instead of get.
        HttpClient.getLazyInstance().getWithCacheControl(url,  buildParams(context), handler)
    }

    /**
     * Unlike the other friend calls, this one posts the two ids as separate form fields rather
     * than a single info string.
     */
    fun updateUserFriend(context: Context,receiveId: String, sendId: String, handler: ApiCallback) {

        val postBody = FormBody.Builder()
                .add("receive_uid", receiveId)
                .add("send_uid", sendId)
                .build()

        val url = getBaseUrl() + "api/v2/update/userfriend"

        HttpClient.getLazyInstance().post(url,  buildParams(context), postBody, handler)
    }

    /**
     * 向服务器保存fcm_token
     */
    fun saveFcmToken(context: Context, fcmToken: String) {


        val params = buildParams(context)
        params.put("fcm_token", fcmToken)
        val url = getBaseUrl() + "api/v2/save/fcmtoken"

        // No handler comes from the caller, so the response is only seen by FcmTokenHandler, whose
        // callbacks are empty.
        HttpClient.getLazyInstance().get(url, params, FcmTokenHandler())
    }

    /**
     * Fire-and-forget: the push result goes to FcmPushHandler and is not reported to the caller.
     */
    fun fcmPush(context: Context, pushUid: Int, title: String, desc: String) {


        val params = buildParams(context)
        params.put("title", title)
        params.put("msg", desc)
        params.put("push_uid", pushUid)

        val url = getBaseUrl() + "api/v2/fcmpush"

        HttpClient.getLazyInstance().get(url, params,  FcmPushHandler())
    }


    /**
     * Every callback is empty, so success, array and failure responses are all discarded.
     */
    class FcmPushHandler : ApiCallback() {

        override fun onSuccess(statusCode: Int, headers: Array<ApiHeader>, jsonObject: JSONObject) {

        }

        override fun onSuccessArray(statusCode: Int, headers: Array<ApiHeader>, jsonArray: JSONArray) {

        }

        override fun onFailure(statusCode: Int, headers: Array<ApiHeader>, message: String, throwable: Throwable)  {

        }
    }

    /**
     * Same as FcmPushHandler: all three callbacks ignore the response.
     */
    class FcmTokenHandler : ApiCallback() {

        override fun onSuccess(statusCode: Int, headers: Array<ApiHeader>, jsonObject: JSONObject) {

        }

        override fun onSuccessArray(statusCode: Int, headers: Array<ApiHeader>, jsonArray: JSONArray) {

        }

        override fun onFailure(statusCode: Int, headers: Array<ApiHeader>, message: String, throwable: Throwable)  {

        }
    }

    /**
     * 删除关注的朋友
     */
    fun delUserFriend(context: Context, delFriendInfo: String, handler: ApiCallback) {

        val postBody = FormBody.Builder()
                .add("info", delFriendInfo)
                .build()

        val url = getBaseUrl() + "api/v2/del/userfriend"

        HttpClient.getLazyInstance().post(url, buildParams(context), postBody, handler)
    }

    /**
     * 文本翻译
     */
    fun googleTranslate(context: Context, text: String, target: String, handler: ApiCallback) {

        val postBody = FormBody.Builder()
                .add("from", text)
                .add("target", target)
                .build()

        val url = getBaseUrl() + "api/v2/google/translate"

        HttpClient.getLazyInstance().post(url, buildParams(context), postBody, handler)
    }

    fun getAllLabel(context: Context, handler: ApiCallback){

        val url = getBaseUrl() + "api/v2/alllabel"

        HttpClient.getLazyInstance().get(url, buildParams(context), handler)
    }

    fun saveUserLabel(context: Context, idList: String, handler: ApiCallback){

        // idList goes in as a JSON string value, not an array; "3,7" becomes info =
        // {"label_ids":"3,7"}.
        val postBody = FormBody.Builder()
                .add("info", JSONObject().put("label_ids", idList).toString())
                .build()

        val url = getBaseUrl() + "api/v2/saveuserlabel"

        HttpClient.getLazyInstance().post(url, buildParams(context), postBody, handler)
    }

    fun getInfoById(context: Context, identify: String, handler: ApiCallback){

        // An empty identify returns before any request, and the handler is never called, so the
        // caller gets no callback at all.
        if (TextUtils.isEmpty(identify)) {
            return
        }

        val params = buildParams(context)
        params.put("identify", identify)
        val url = getBaseUrl() + "api/v2/get/infobyid"

        HttpClient.getLazyInstance().get(url, params, handler)
    }

    /**
     * 更新头像
     */
    fun uploadAvatar(context: Context, filePath: String, handler: ApiCallback) {
        val file = File(filePath)
        // A missing file likewise returns without calling the handler.
        if(!file.exists()) {
            return
        }
        // Server-side file name built from the IM signature, the current milliseconds and the
        // local name, e.g. sign "ab", time 123, file "me.png" gives "ab123me.png".
        var filename = UserPrefs.getUserImSign(context) + System.currentTimeMillis() + file.name

        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)

        // The part is always declared as image/png, whatever the file's real format.
        builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"file\";filename=\"" + filename + "\""),
                RequestBody.create(MediaType.parse("image/png"), file)
        ).build()

        // This is the body that is sent; the common params still go separately through
        // buildParams.
        val requestBody = builder.build()

        val url = getBaseUrl() + "api/v2/user/uploadavatar"

        HttpClient.getLazyInstance().post(url, buildParams(context), requestBody, handler)

    }

    /**
     * 获取翻译次数
     */
    fun fetchToolSetting(context: Context) {

        val url = getBaseUrl() + "api/v2/tool/setting"

        // The caller gets no callback; the result only lands in preferences through
        // ToolSettingHandler.
        HttpClient.getLazyInstance().get(url, buildParams(context), ToolSettingHandler(context))
    }

    /**
     * Holds the Context so the success callback can write preferences; failures and array
     * responses are ignored.
     */
    class ToolSettingHandler(private val context: Context): ApiCallback() {

        override fun onSuccess(statusCode: Int, headers: Array<ApiHeader>, jsonObject: JSONObject?) {
            jsonObject?.let {
                // A missing key yields "", which saveIntSetting then skips, leaving any earlier
                // stored value in place.
                val translateNum = it.optString("ONLINE_TRANSLATE_NUM", "")
                val sharesDays = it.optString("ONLINE_SHARE_DAYS", "")
                // The preference keys are the same strings as the JSON keys.
                saveIntSetting(context, "ONLINE_TRANSLATE_NUM", translateNum)
                saveIntSetting(context, "ONLINE_SHARE_DAYS", sharesDays)

            }
        }

        override fun onSuccessArray(statusCode: Int, headers: Array<ApiHeader>, jsonArray: JSONArray) {

        }

        override fun onFailure(statusCode: Int, headers: Array<ApiHeader>, message: String, throwable: Throwable) {

        }
    }

    /**
     * Stores the value as an Int only when it parses: "5" stores 5, while "" is skipped and "abc"
     * throws inside the try, so nothing is written either way.
     */
    private fun saveIntSetting(context: Context,key: String, value: String) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            try {
                PrefsUtil.putValue(context, key, value.toInt())
            }catch (e: Exception){

            }
        }
    }

    //手机号相关
    /**
     * 验证手机号是否是运营商的手机号：
     */
    fun verifyPhone(context: Context, phoneNum: String, handler: ApiCallback) {
        // The login way is sent as the decimal text of PHONE_LOGIN_WAY.
        val postBody = FormBody.Builder()
                .add("number", phoneNum)
                .add("loginway", PHONE_LOGIN_WAY.toString())
                .build()

        val url = getBaseUrl() + "api/user/phoneverify"

        HttpClient.getLazyInstance().post(url, buildParams(context), postBody, handler)
    }

    /**
     * 验证发出的验证码是否正确：
     */
    fun createUser(context: Context, phoneNum: String, token: String, verifyCode: String, handler: ApiCallback) {
        // Sends the phone number again together with the token as verifytoken and the user's code
        // as verifycode, with the same loginway as verifyPhone.
        val postBody = FormBody.Builder()
                .add("phone", phoneNum)
                .add("verifytoken", token)
                .add("verifycode", verifyCode)
                .add("loginway", PHONE_LOGIN_WAY.toString())
                .build()

        val url = getBaseUrl() + "api/user/create"

        HttpClient.getLazyInstance().post(url, buildParams(context), postBody, handler)
    }

    /**
     * 上报im发送消息
     */
    fun sendImState(context: Context?, imId: String?, isSend: Boolean) {

        // A null context or imId makes this a silent no-op.
        if (imId == null || context == null) {
            return
        }

        val otherId = UserPrefs.getUserImId(context)
        // Direction is taken from isSend: with own IM id "A" and imId "B", sending reports from A
        // to B, and receiving reports from B to A.
        var imFrom = imId
        var imTo = otherId
        if (isSend) {
            imFrom = otherId
            imTo = imId
        }

        // Also a no-op when the stored own IM id is empty.
        if (TextUtils.isEmpty(imFrom) || TextUtils.isEmpty(imTo)) {
            return
        }

        Logger.logState("MessageState: $isSend, $imFrom , $imTo")
        val params = buildParams(context)
        params.put("im_from", imFrom) //IM中的from
        params.put("im_to", imTo)     // IM中的to
        // The flag is sent as well, even though from/to already encode the direction.
        params.put("send", isSend)

        // Unlike getBaseUrl, no path is appended: the system property, or devUrl when it is
        // absent, is used as the full request URL.
        val url = System.getProperty("api.base.url") ?: devUrl

        HttpClient.getLazyInstance().get(url, params, ImSendHandler())
    }

    /**
     * Only logs outcomes; on failure a null throwable logs an empty message after the status code.
     */
    class ImSendHandler : BaseApiHandler() {
        override fun onSuccessText(statusCode: Int, headers: Array<ApiHeader?>?, message: String) {
            Logger.log("$statusCode : $message")
        }

        override fun onFailure(statusCode: Int, headers: Array<ApiHeader>, message: String, throwable: Throwable?) {
            Logger.log("$statusCode : ${if (throwable != null) throwable.message else ""}")
        }
    }
}
