/*
 * Defines an ARouter provider with one operation: clearing a cache for a given context.
 */
package com.obdario.common.provider

import android.content.Context
import com.alibaba.android.arouter.facade.template.IProvider

interface IPayCacheProvider : IProvider {

    fun clearCache(context: Context)

}
