/*
 * Turns the "friend_list" array of a response into PersonBean objects, keeping only entries whose
 * "status" is 1; a null response or a missing array gives an empty list.
 */
package language.chat.meet.talk.mvp.model

import com.obdario.common.model.PersonBean
import org.json.JSONArray
import org.json.JSONObject

/**
 * 会话好友列表解析者
 */
class FriendListParser {

    fun parseFriendList(json: JSONObject?): java.util.ArrayList<PersonBean> {
        val arr = json?.optJSONArray("friend_list")
        val conversations = ArrayList<PersonBean>()
        if (null != arr) {
            //解析所有的具体好友对象，并且判别状态是否是正常的
            for (index in 0 until arr.length()) {
                val json = arr.get(index) as JSONObject
                // A missing status reads as 0, so that entry is dropped.
                val status = json.optInt("status")
                if (status == 1) {
                    conversations.add(PersonBean(json))
                }
            }
        }
        return conversations
    }

}
