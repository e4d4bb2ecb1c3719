/*
 * Routed provider that clears pay caches under "/provider/paysrccache"; clearCache delegates to
 * PayPackageActivity.clearCache, and init does nothing.
 */
package com.obdario.verinland.pay

import android.content.Context
import com.alibaba.android.arouter.facade.annotation.Route
import com.obdario.common.provider.IPayCacheProvider
import com.obdario.verinland.page.PayPackageActivity

@Route(path = "/provider/paysrccache")
class PayCacheProvider : IPayCacheProvider {
    override fun init(context: Context?) {

    }

    override fun clearCache(context: Context) {
        PayPackageActivity.clearCache(context)
    }

}
