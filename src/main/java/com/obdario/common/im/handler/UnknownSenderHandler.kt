/*
 * Notifies the user about incoming custom messages. A cached sender gets a notification under
 * their name at once, and the handler returns false. For an unknown sender, an Rx chain fetches
 * and caches the profile, notifies, then parses the message and posts it on EventBus, and the
 * handler returns true.
 */
package com.obdario.common.im.handler

import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.im.IMHelper
import com.obdario.common.im.MessageParser
import com.obdario.common.im.NotificationHelper
import com.obdario.common.model.ChatMessageList
import com.obdario.common.model.PersonBean
import com.obdario.common.userprefs.PersonCache
import com.tencent.TIMMessage
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows a notification for an incoming message, fetching the sender's profile first when it is not cached.
 */
class UnknownSenderHandler : MessageHandler() {

    /**
     * Accepts every subtype, which is why the dispatcher registers it last.
     */
    override fun acceptsSubType(type: Int): Boolean {
        return true
    }

    override fun handle(message: TIMMessage): Boolean {
        val senderIdentity = message.getSender()
        val cachedSender = PersonCache.findByIdentify(senderIdentity)

        if (cachedSender == null) {
            // No schedulers are set, so subscription starts on the calling thread, and the
            // emission follows whenever ApiClient invokes its callback.
            Observable.just(message)
                    .flatMap(SenderInfoFetcher(message))
                    .subscribe(EventPostObserver())
            return true
        }
        // Returning false here leaves the message unconsumed, and this path posts nothing to
        // EventBus.
        NotificationHelper.showMessageNotification(message.getMsgUniqueId().toString(), cachedSender.name, "Sent you a new message")
        return false
    }

    /**
     * The wrapped message and the emitted value t are the same object, since the chain starts from
     * Observable.just(message).
     */
    private class SenderInfoFetcher(private val message: TIMMessage) : Function<TIMMessage, Observable<TIMMessage>> {

        @Throws(Exception::class)
        override fun apply(t: TIMMessage): Observable<TIMMessage> {
            return Observable.create(object : ObservableOnSubscribe<TIMMessage> {
                @Throws(Exception::class)
                override fun subscribe(emitter: ObservableEmitter<TIMMessage>) {
                    // The profile request starts only when flatMap subscribes to this inner
                    // observable.
                    ApiClient.getInfoById(IMHelper.getInstance().application, message.getSender(), object : ApiCallback() {
                        override fun onSuccess(statusCode: Int, headers: Array<ApiHeader>, jsonObject: JSONObject?) {
                            if (jsonObject != null) {
                                val jsonData = jsonObject.optJSONObject("data")

                                val personBean = PersonBean(jsonData)
                                PersonCache.savePerson(personBean)
                                //show inform notification to remind
                                NotificationHelper.showMessageNotification(message.getMsgUniqueId().toString(), personBean.name, "Sent you a new message")
                            }
                            // The message is emitted even when the body is null, so it is still
                            // parsed and posted without a notification.
                            emitter.onNext(t)
                            emitter.onComplete()
                        }

                        override fun onSuccessArray(statusCode: Int, headers: Array<ApiHeader>, jsonArray: JSONArray) {

                        }

                        override fun onFailure(statusCode: Int, headers: Array<ApiHeader>, response: String?, throwable: Throwable?) {
                            // A failed profile fetch still passes the message on, with no
                            // notification, as a reply without a body does.
                            emitter.onNext(t)
                            emitter.onComplete()
                        }
                    })
                }
            })
        }
    }

    /**
     * Parses each emitted message without friend-state lookups. A null result from a message with
     * no elements posts nothing, and stream errors are ignored.
     */
    private class EventPostObserver : Observer<TIMMessage> {
        override fun onSubscribe(d: Disposable) {

        }

        override fun onNext(t: TIMMessage) {
            val message = MessageParser.parseMessage(t)
            if (message != null) {
                // Each message is posted on its own, wrapped in a ChatMessageList.
                EventBus.getDefault().post(ChatMessageList(message))
            }
        }

        override fun onError(e: Throwable) {

        }

        override fun onComplete() {

        }
    }

}
