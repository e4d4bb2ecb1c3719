/*
 * Singleton wrapper for WeChat payments: register creates and registers the API once, and pay
 * builds a PayReq from a server order JSON and sends it.
 */
package com.obdario.verinland.pay

import android.content.Context
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

object WeChatPayHelper {

    private var registered = false

    private var api: IWXAPI? = null

    fun register(context: Context) {
        if (registered) {
            return
        }
        api = WXAPIFactory.createWXAPI(context, null)
        api!!.registerApp("YOUR_WECHAT_APP_ID")
        registered = true
    }

    /**
     * Does nothing until register has run; out_trade_no is read with getString, so a missing key
     * throws JSONException, while other missing fields become empty strings.
     */
    fun pay(dataJson: JSONObject) {
        if (!registered) {
            return
        }
        val req = PayReq()
        req.appId = "YOUR_WECHAT_APP_ID"
        req.partnerId = dataJson.optString("partnerid")
        req.prepayId = dataJson.optString("prepayid")
        req.packageValue = dataJson.optString("package")
        req.nonceStr = dataJson.optString("noncestr")
        req.timeStamp = dataJson.optString("timestamp")
        req.sign = dataJson.optString("sign")
        req.extData = dataJson.getString("out_trade_no")
        api!!.sendReq(req)
    }
}
