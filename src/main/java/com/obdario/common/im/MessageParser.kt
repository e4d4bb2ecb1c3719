/*
 * Converts IM SDK messages into ChatMessage objects by passing each one to the message factory,
 * then acts on the result. When friend state is requested, the sender is looked up in PersonCache.
 * A cached profile has its state applied and saved again. A missing profile starts a background
 * fetch whose callback only fills the cache, so that call reports 0. User action messages with
 * action 2000 remove their sender from the friend list.
 */
package com.obdario.common.im

import android.text.TextUtils
import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.im.message.ImageMessage
import com.obdario.common.im.message.MessageParser as MessageFactory
import com.obdario.common.im.message.UserActionMessage
import com.obdario.common.model.ChatMessage
import com.obdario.common.model.PersonBean
import com.obdario.common.ui.AppContext
import com.obdario.common.ui.Logger
import com.obdario.common.userprefs.PersonCache
import com.tencent.TIMMessage
import org.json.JSONArray
import org.json.JSONObject

object MessageParser {
    private val TAG = "IMParseHelper"

    fun parseList(messages: List<TIMMessage>?): ArrayList<ChatMessage?> {
        return parseMessages(messages, false)
    }

    fun parseMessage(msg: TIMMessage): ChatMessage? {
        return parseMessageWithFriendState(msg, false)
    }

    /**
     * A null list gives an empty result. A message with no elements adds a null entry, so the
     * output has one slot per input. The list is then reversed, so inputs [a, b, c] come back as
     * [c', b', a'].
     */
    fun parseMessages(messages: List<TIMMessage>?, isNeedFriendState: Boolean): ArrayList<ChatMessage?> {
        val list = ArrayList<ChatMessage?>()
        if (messages != null) {
            val size = messages.size
            for (i in 0 until size) {
                val msg = messages[i]
                val message = parseMessageWithFriendState(msg, isNeedFriendState)
                list.add(message)
            }
        }
        list.reverse()
        return list
    }


    fun parseMessageWithFriendState(msg: TIMMessage, isNeedFriendState: Boolean): ChatMessage? {
        // Messages with no elements never reach the factory and yield null.
        if (msg.elementCount > 0L) {
            var friendState = 0
            if (isNeedFriendState) {
                val sender = msg.sender
                friendState = resolveFriendState(sender)
            }
            val message = MessageFactory.parse(msg)
            // Only image messages keep the resolved friend state, written into their progress
            // field; other message types drop it.
            if (message is ImageMessage) {
                message.progress = friendState
            }
            if (message is UserActionMessage) {
                if (message.userAction == 2000) {
                    // Remove the sender from the friend list and re-save its cached profile
                    val identify = message.senderName
                    // An empty sender name skips both the friend deletion and the cache update.
                    if (!TextUtils.isEmpty(message.senderName)) {
                        val identifys = ArrayList<String>()
                        identifys.add(identify)
                        IMHelper.getInstance().deleteFriends(identifys)
                        val personBean = PersonCache.findByIdentify(identify)
                        if (personBean != null) {
                            val personBeanList = ArrayList<PersonBean>()
                            personBeanList.add(personBean)
                            personBeanList.forEach(PersonCache::savePerson)
                        }
                    }
                }
            }

            return message
        }
        return null
    }

    /**
     * On a cache miss this returns 0 at once while the fetch runs. Once the callback saves the
     * profile, later calls for the same sender take the cached branch.
     */
    private fun resolveFriendState(sender: String): Int {
        val personBean = PersonCache.findByIdentify(sender)

        return if (personBean == null) {
            fetchUserInfo(sender)
            0
        } else {
            applyFriendState(personBean)
        }
    }

    /**
     * Values 0 to 3 pass through unchanged; 0 also marks the profile deleted and 2 marks it
     * pending. Any other value yields 0. The profile is saved back in every case, so the marks
     * reach the cache.
     */
    private fun applyFriendState(personBean: PersonBean): Int {
        var friendState = 0
        when (personBean.friendState) {
            0 -> {
                friendState = 0
                PersonCache.markDeleted(personBean)
            }

            1 -> friendState = 1
            2 -> {
                friendState = 2
                PersonCache.markPending(personBean)
            }

            3 -> friendState = 3
            else -> {
            }
        }
        PersonCache.savePerson(personBean)
        return friendState
    }


    /**
     * Returns nothing; the fetched profile reaches only PersonCache, through GetInfoCallback.
     */
    fun fetchUserInfo(identify: String) {
        val context = AppContext.application.getApplicationContext()
        ApiClient.getInfoById(context, identify, GetInfoCallback())
    }


    /**
     * A successful call with a null body saves nothing. Array responses and failures are only
     * logged with their status code.
     */
    private class GetInfoCallback : ApiCallback() {
        override fun onSuccess(statusCode: Int, headers: Array<ApiHeader>, jsonObject: JSONObject?) {
            if (jsonObject != null) {
                val jsonData = jsonObject.optJSONObject("data")

                val personBean = PersonBean(jsonData)

                PersonCache.savePerson(personBean)
            }

        }

        override fun onSuccessArray(statusCode: Int, headers: Array<ApiHeader>, jsonArray: JSONArray) {
            Logger.log("getInfoById error: $statusCode")
        }

        override fun onFailure(statusCode: Int, headers: Array<ApiHeader>, response: String?, throwable: Throwable?) {
            Logger.log("getInfoById error: $statusCode, " + throwable?.message)
        }
    }

}
