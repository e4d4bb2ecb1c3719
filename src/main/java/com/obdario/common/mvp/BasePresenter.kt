/*
 * Contract between a presenter and its view: attachView binds the view and detachView releases it.
 */
package com.obdario.common.mvp

interface BasePresenter<V : MvpView> {
    fun attachView(view: V)

    fun detachView()
}
