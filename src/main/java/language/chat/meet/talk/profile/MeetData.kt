/*
 * Reads a meet payload from JSON: non-empty URLs from pic_list into picList, plus across_num and
 * across_msg, which default to 0 and "" when absent through optInt and optString.
 */
package language.chat.meet.talk.profile

import java.io.Serializable
import org.json.JSONObject

class MeetData(jsonData: JSONObject) : Serializable {
    val picList: ArrayList<String> = ArrayList()
    var acrossNum: Int = 0
    var acrossMsg: String = ""
        private set

    val picBuffer = ArrayList<String>()

    init {
        val pictureArray = jsonData.optJSONArray("pic_list")
        for (i in 0 until pictureArray.length()) {
            val url = pictureArray.optString(i)
            // Empty entries are skipped, so picList can be shorter than pic_list.
            if (url.isNotEmpty()) {
                picList.add(url)
            }
        }
        this.acrossNum = jsonData.optInt("across_num")
        this.acrossMsg = jsonData.optString("across_msg")
    }
}
