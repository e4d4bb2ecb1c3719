/*
 * Registers this IAccountProvider implementation under the router path /provider/account, so
 * callers can obtain it by path rather than by class.
 */
package com.obdario.verinland.account

import android.app.Activity
import android.content.Context
import com.alibaba.android.arouter.facade.annotation.Route
import com.obdario.common.provider.IAccountProvider
import com.obdario.common.provider.params.Params

@Route(path = "/provider/account")
class AccountProvider: IAccountProvider {

    override fun login(context: Activity, params: Params) {

    }

    override fun init(context: Context?) {

    }
}
