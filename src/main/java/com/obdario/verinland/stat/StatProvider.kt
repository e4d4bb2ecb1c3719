/*
 * Routed analytics provider that initialises TalkingData with the app's channel and forwards
 * non-empty event keys as events.
 */
package com.obdario.verinland.stat

import android.content.Context
import com.alibaba.android.arouter.facade.annotation.Route
import com.obdario.common.provider.IStatProvider
import com.obdario.common.ui.ChannelUtil
import com.tendcloud.tenddata.TCAgent

@Route(path = "/provider/stat")
class StatProvider : IStatProvider {
    override fun init(context: Context?) {
        if (context == null) {
            return
        }

        val channel = ChannelUtil.getChannel(context)


        mContext = context
        TCAgent.LOG_ON = false

        TCAgent.init(context, "YOUR_TALKINGDATA_APP_ID", channel)
        TCAgent.setReportUncaughtExceptions(false)
    }

    /**
     * Set only by init with a non-null context; calling report before that throws, because the
     * lateinit property is still unset.
     */
    lateinit var mContext: Context

    override fun report(key: String) {
        if (key.isNotEmpty()) {
            TCAgent.onEvent(mContext, key)
        }
    }
}
