/*
 * Defines an ARouter provider that reports an event identified by a string key.
 */
package com.obdario.common.provider

import com.alibaba.android.arouter.facade.template.IProvider

interface IStatProvider: IProvider {

    fun report(eventKey: String)

}
