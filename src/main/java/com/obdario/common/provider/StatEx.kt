/*
 * Forwards event reports to the ARouter provider at /provider/stat, which init also initialises;
 * calling report before init throws because the field is lateinit.
 */
package com.obdario.common.provider

import android.content.Context
import com.alibaba.android.arouter.launcher.ARouter

object StatEx : IStatProvider{

    lateinit var statHelper: IStatProvider

    override fun report(key: String) {
        statHelper.report(key)
    }

    override fun init(context: Context) {
        statHelper = ARouter.getInstance().build("/provider/stat").navigation() as IStatProvider
        statHelper.init(context)
    }

}
