/*
 * Forwards login to the implementation that ARouter returns for the /provider/account route. init
 * must run before login, or the lateinit field throws.
 */
package com.obdario.common.provider

import android.app.Activity
import android.content.Context
import com.alibaba.android.arouter.launcher.ARouter
import com.obdario.common.provider.params.Params

object AccountEx : IAccountProvider {


    lateinit var accountProvider: IAccountProvider

    override fun login(context: Activity, params: Params) {
        accountProvider.login(context, params)
    }

    override fun init(context: Context) {
        accountProvider = ARouter.getInstance().build("/provider/account").navigation() as IAccountProvider
    }

}
