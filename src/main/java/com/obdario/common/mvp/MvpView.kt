/*
 * Minimal view contract a presenter can drive: showing and hiding a loading indicator.
 */
package com.obdario.common.mvp

interface MvpView {
    fun showLoading()

    fun hideLoading()
}
