/*
 * Parses a match result: score from the top level, user fields from the nested user_info object,
 * and the native key and language from user_info.native. Absent strings become "" and absent ints
 * 0 through the opt* defaults. A null json leaves every field at its initial value.
 */
package language.chat.meet.talk.profile

import java.io.Serializable
import org.json.JSONObject

class MeetResultModel(json: JSONObject?) : Serializable {
    var score: Int = 0
        private set
    private var userId: Int = 0
    var identify: String = ""
        private set
    var name: String = ""
        private set
    var age: String = ""
        private set
    var sex: String = ""
        private set
    var pic: String = ""
        private set
    private var fbId: String = ""
    var img: String = ""
        private set
    var nativeKey: String = ""
        private set
    private var nativeLanguage: String = ""

    init {
        if (json != null) {
            // Defaults to 0 when score is absent or not a number.
            score = json.optInt("score", 0)
            val jsonObject = json.optJSONObject("user_info")
            this.userId = jsonObject.optInt("id")
            this.name = jsonObject.optString("name")
            this.age = jsonObject.optString("age")
            this.sex = jsonObject.optString("sex")
            this.identify = jsonObject.optString("identify")
            this.pic = jsonObject.optString("pic")
            this.fbId = jsonObject.optString("fb_id")
            this.img = jsonObject.optString("img")
            val nativeJson = jsonObject.optJSONObject("native")
            this.nativeKey = nativeJson.optString("key")
            this.nativeLanguage = nativeJson.optString("language")
        }
    }
}
