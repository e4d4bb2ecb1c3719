/*
 * Builds one goods entry from a JSON object, reading every field once at construction; a missing
 * key leaves id at 0 and each string field empty.
 */
package com.obdario.verinland.model

import org.json.JSONObject

 class GoodsItem(jsonObject : JSONObject) {

    var id:Int = 0

    var pic:String = ""

    var price:String = ""
    var type:String = ""
    var chosenPic:String = ""
    var channel:String = ""

    init {
        id = jsonObject.optInt("id")
        pic = jsonObject.optString("pic")
        price = jsonObject.optString("price")
        type = jsonObject.optString("type")
        // The JSON key is spelled choosed_pic, so it must stay as written for this field to load.
        chosenPic = jsonObject.optString("choosed_pic")
        channel = jsonObject.optString("channel")
    }
}
