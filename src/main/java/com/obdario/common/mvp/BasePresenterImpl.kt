package com.obdario.common.mvp

open class BasePresenterImpl<V : MvpView> : BasePresenter<V> {

    private var view: V? = null

    /**
     * Null before attachView and after detachView, so callers must check.
     */
    fun getView(): V? {
        return view
    }

    override fun attachView(view: V) {
        this.view = view
    }

    override fun detachView() {
        view = null
    }
}
