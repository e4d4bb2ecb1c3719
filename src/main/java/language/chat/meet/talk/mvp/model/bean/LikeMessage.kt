/*
 * Holds one like message: a self flag, a timestamp, an id, text and an avatar, all mutable, with
 * zero or empty defaults.
 */
package language.chat.meet.talk.mvp.model.bean

import android.support.annotation.Keep

@Keep
class LikeMessage{
    var isSelf = false
    var timestamp : Long = 0
    var mid = ""
    var message = ""
    var avatar =""

    override fun toString(): String {
        // The output leaves the timestamp out and inserts the values as they are.
        return """
            {
                "mid":${mid},
                "message":$message,
                "avatar":${avatar},
                "isSelf":${isSelf},
            }
            """

    }
}
