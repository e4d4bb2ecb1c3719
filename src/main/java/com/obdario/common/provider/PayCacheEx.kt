/*
 * Forwards cache clearing to the ARouter provider at /provider/paysrccache, when one is found.
 */
package com.obdario.common.provider

import android.content.Context
import com.alibaba.android.arouter.launcher.ARouter

object PayCacheEx : IPayCacheProvider {

    lateinit var payCacheProvider: IPayCacheProvider

    override fun clearCache(context: Context) {
        // If init never ran or the route returned null, the field stays unset and clearing does
        // nothing.
        if (::payCacheProvider.isInitialized) {
            payCacheProvider.clearCache(context)
        }
    }

    override fun init(context: Context) {
        val provider = ARouter.getInstance().build("/provider/paysrccache").navigation()
        if (provider != null) {
            payCacheProvider = provider as IPayCacheProvider
        }
    }

}
