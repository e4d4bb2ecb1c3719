/*
 * Default presenter that only keeps the attached view. It is null before attachView and after
 * detachView, so subclasses must check it before use.
 */
package com.obdario.common.mvp

open class BasePresenterImpl<V : MvpView> : BasePresenter<V> {

    var view: V? = null
        private set

    override fun attachView(view: V) {
        this.view = view
    }

    override fun detachView() {
        view = null
    }
}
