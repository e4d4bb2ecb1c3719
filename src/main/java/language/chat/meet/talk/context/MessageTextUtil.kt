/*
 * Turns a correction pair into two marked-up strings by comparing their space-separated words, and
 * offers helpers that strip markers or join words. Original words missing from the revision are
 * wrapped in @. markers, which StrikethroughFormatter later splits on. Revised words missing from
 * the original are wrapped in a font tag carrying a resource colour.
 */
package language.chat.meet.talk.context

import android.content.Context
import android.text.TextUtils
import com.obdario.common.model.MessageCorrection
import language.chat.meet.talk.R
import language.chat.meet.talk.mvp.model.bean.MessageEditBean

object MessageTextUtil {


    /**
     * 修复翻译的字符串  1：修复旧字符串  2：修复的字符串（新的）
     */
    fun buildMessage(context: Context, jsonBean: MessageCorrection): MessageEditBean {

        //创建一个新的链表(修复前的字符串:oldChat)
        val oldChatCopy = jsonBean.primaryText.replace("@.", "").split(" ")
        val newChat = ArrayList<String>()

        //创建一个新的链表(修复的字符串:checkChat)
        val checkChat = jsonBean.reviseText.split(" ")
        val newVice = ArrayList<String>()

        //处理旧文本
        for (i in oldChatCopy.indices) {
            val str = oldChatCopy[i]
            var chat = str
            if (!containsText(chat, checkChat)) {
                chat = "@." + chat + "@."
            }
            newChat.add(chat)
        }

        //处理新文本
        for (i in checkChat.indices) {
            var str = checkChat[i]
            if (!containsText(str, oldChatCopy)) {
                val color = context.resources.getColor(R.color.edit_msg_color)
                str = "<font color=\"" + color + "\">" + str + "</font>"
            }
            newVice.add(str)
        }

        return MessageEditBean(joinWithSpaces(newChat), joinWithSpaces(newVice))

    }

    /**
     * 判断数组是否存在这些值
     */
    fun containsText(checkChat: String, oldChat: List<String>): Boolean {
        // Empty entries, such as those from doubled spaces, never match, so an empty word is
        // always treated as absent.
        for (i in oldChat.indices) {
            val str = oldChat[i]
            if (!TextUtils.isEmpty(str) && str == checkChat) {
                return true
            }
        }
        return false
    }

    fun joinSegments(textContent: String): String {
        val split = textContent.split("@.")
        return concatTrimmed(split)
    }


    fun concatTrimmed(list: List<String>): String {
        return list.fold(StringBuilder()) { sb, next -> sb.append(next) }.toString().trim()
    }


    /**
     * Puts one space between items and none at the ends, and an empty list gives an empty string.
     */
    fun joinWithSpaces(list: ArrayList<String>): String {
        val sb = StringBuilder()
        for (i in list.indices) {
            sb.append(list[i])
            if (i != list.size - 1)
                sb.append(" ")
        }
        return sb.toString();
    }

}
