/*
 * Defines an ARouter-discoverable provider that logs in from an Activity with a Params bag, plus a
 * shared client id key.
 */
package com.obdario.common.provider

import android.app.Activity
import com.alibaba.android.arouter.facade.template.IProvider
import com.obdario.common.provider.params.Params

interface IAccountProvider : IProvider {
    /**
     * 登陆
     */
    fun login(context: Activity, params: Params)

    companion object Constants {
        val CLIENT_ID  =  "clientid"
    }

}
