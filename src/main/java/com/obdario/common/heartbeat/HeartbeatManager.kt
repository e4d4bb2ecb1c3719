/*
 * Sends an online-check heartbeat for a contact and, unless cancelled within six seconds, falls
 * back to a push notification for that contact. sendHeartbeat throttles per identity, records the
 * send in lastSent, calls OnlineCheckHandler and starts a delayed Rx timer whose Disposable is
 * kept in pending. cancelPush removes and disposes that timer so no push goes out. Both maps are
 * keyed by PersonBean.identify.
 */
package com.obdario.common.heartbeat

import android.content.Context
import android.util.Log
import com.obdario.common.R
import com.obdario.common.api.ApiClient
import com.obdario.common.im.handler.OnlineCheckHandler
import com.obdario.common.model.PersonBean
import com.obdario.common.userprefs.UserPrefs
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

object HeartbeatManager {
    class HeartbeatRecord {
        var identity: String = ""
        var timestamp: Long = 0
    }

    /**
     * Holds the last real send per identity; entries are overwritten and never removed.
     */
    private val lastSent = HashMap<String, HeartbeatRecord>()
    /**
     * Holds the timers still waiting to push. An entry exists from subscribe until the push fires
     * or cancelPush runs.
     */
    val pending = HashMap<String, Disposable>()

    fun sendHeartbeat(context: Context, bean: PersonBean?) {
        if (bean == null) return
        Log.i("ONLINE_CHECK", "Send " + bean.identify + " heartbeat online")
        val lastRecord: HeartbeatRecord? = lastSent[bean.identify]
        // Throttle example: after a send at t=0, a call at t=200000 ms returns here and one at
        // t=300000 ms goes on.
        if (lastRecord != null) {
            //5分钟发送一次
            if (System.currentTimeMillis() - lastRecord.timestamp < 300000) return
        }

        val record = pending[bean.identify]
        // A timer is still running for this identity, so a second heartbeat is not started.
        if (record != null) return
        Log.i("ONLINE_CHECK", "Really send " + bean.identify + " heartbeat online")
        val heartbeatRecord = HeartbeatRecord()
        heartbeatRecord.identity = bean.identify
        heartbeatRecord.timestamp = System.currentTimeMillis()
        // The send is recorded before anything is sent, so the throttle holds even if the push
        // never fires.
        lastSent[bean.identify] = heartbeatRecord
        OnlineCheckHandler.sendHeartbeat(bean.identify)
        io.reactivex.Observable.just(bean.identify)
            .delay(6000, TimeUnit.MILLISECONDS)
            .subscribe(object : io.reactivex.Observer<String> {
                override fun onSubscribe(d: Disposable) {
                    // onSubscribe runs inside subscribe(), so pending holds the Disposable before
                    // sendHeartbeat returns and cancelPush can reach it.
                    pending[bean.identify] = d
                }

                override fun onNext(t: String) {
                    Log.i("ONLINE_CHECK", "To push " + bean.identify + " FCM")
                    showNewMessageNotification(context, bean)
                    pending.remove(bean.identify)
                }

                override fun onError(e: Throwable) {
                }

                override fun onComplete() {
                }
            })
    }

    private fun showNewMessageNotification(context: Context, bean: PersonBean) {
        val myUserName: String = UserPrefs.getUserName(context)
        val newConnection: String = context.getString(R.string.txt_new_msg_title)
        ApiClient.fcmPush(context, bean.pid, myUserName, newConnection)
    }

    fun cancelPush(identity: String) {
        val disposable = pending.remove(identity)
        Log.i("ONLINE_CHECK", "To stop " + identity + " FCM messages sent")
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose()
        }
    }
}
