/*
 * Base fragment for MVP screens that loads data lazily. The view is inflated once and cached. Each
 * onViewCreated creates a presenter, attaches the fragment to it and calls initView. initData runs
 * through lazyLoad, which does nothing on its first call and loads on every later call. It is
 * reached once from onActivityCreated and once when the fragment first becomes visible, either
 * through setUserVisibleHint or through onActivityCreated. Visibility changes from the ViewPager
 * hint and from resume and pause are passed on to onVisible and onInvisible.
 */
package com.obdario.common.mvp

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obdario.common.weiget.LoadingDialog

abstract class BaseMvpFragment<P : BasePresenter<in V>, V : MvpView> : Fragment(), MvpView {

    protected var appContext: Context? = null
        private set
    protected var presenter: P? = null
        private set
    private var rootView: View? = null
    private var loadingDialog: LoadingDialog? = null
    /**
     * lazyLoad 是否已被调用过一次，之后的调用才会加载数据
     */
    private var isLazyLoadPrimed: Boolean = false
    /**
     * Stops showLoading from showing the dialog twice, and hideLoading from dismissing a dialog
     * that is not shown.
     */
    private var isLoadingVisible = false


    protected abstract val layoutId: Int

    protected abstract fun createPresenter(): P?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = inflater.inflate(layoutId, container, false)
        } else {
            // 复用缓存的视图前，先从仍然存在的父布局中移除
            val parent = rootView!!.parent as? ViewGroup
            // A view can have only one parent, so the cached view must be removed from its old
            // container before it is returned again.
            parent?.removeView(rootView)
        }
        return rootView
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs each time the view is created, so a recreated view also gets a newly created
        // presenter.
        presenter = createPresenter()
        if (presenter != null) {
            presenter?.attachView(this as V)

        }
        // activity!! throws when the fragment is detached; during onViewCreated it is attached.
        appContext = activity!!.applicationContext
        loadingDialog = LoadingDialog()
        initView()
        initEvents()
    }

    protected fun initEvents() {}

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // One of the two lazyLoad calls. initData runs only when lazyLoad is reached a second
        // time; a fragment outside a ViewPager gets no setUserVisibleHint, so it is visible and
        // makes the second call here.
        lazyLoad()
        // If setUserVisibleHint(true) came first, isFirstVisible is already false and the call
        // above was the second one, so it loaded the data. If the hint came as false, initData
        // waits for setUserVisibleHint(true).
        if (userVisibleHint && isFirstVisible) {
            isFirstVisible = false
            lazyLoad()
        }
    }

    /**
     * 如果是与ViewPager一起使用，调用的是setUserVisibleHint
     *
     * @param isVisibleToUser 是否显示出来了
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            if (isFirstVisible) {
                isFirstVisible = false
                lazyLoad()
            }
            onVisible()
        } else {
            if (isFirstInvisible) {
                isFirstInvisible = false
                onLazyHide()
            }
            onInvisible()
        }
    }

    /**
     * These initializers run during construction, before any lifecycle call, so declaring them
     * below the methods that use them is harmless.
     */
    private var isFirstVisible = true
    private var isFirstInvisible = true

    /**
     * 懒加载：第一次调用只做标记，之后的调用加载数据
     */
    @Synchronized
    private fun lazyLoad() {
        if (isLazyLoadPrimed) {
            initData()
        } else {
            isLazyLoadPrimed = true
        }
    }


    private var isResume = true

    /**
     * onResume生命周期的切换也应该走onVisible和onInvisible方法，
     * 使用一个全局变量isResume屏蔽掉第一次。
     * 第一次的走onActivityCreate里面去，如果是viewpager+Fragment就走setUserVisibleHint
     */
    override fun onResume() {
        super.onResume()
        if (isResume) {
            isResume = false
            return
        }
        // A fragment in a ViewPager that is not the current page keeps its hint false, so resuming
        // it does not report it as visible.
        if (userVisibleHint) {
            onVisible()
        }
    }

    override fun onPause() {
        super.onPause()
        if (userVisibleHint) {
            onInvisible()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        if (presenter != null) {
            presenter!!.detachView()
        }
    }

    override fun showLoading() {
        if (activity != null && !isLoadingVisible && loadingDialog != null) {
            // The dialog is shown only while the fragment is attached to an activity.
            loadingDialog!!.show(activity!!.fragmentManager)
            isLoadingVisible = true
        }
    }

    override fun hideLoading() {
        if (isLoadingVisible && loadingDialog != null) {
            loadingDialog!!.dismissAllowingStateLoss()
            // Resetting the flag lets the next showLoading call show the dialog again.
            isLoadingVisible = false
        }
    }

    private fun onLazyHide() {
    }

    protected abstract fun initView()

    protected abstract fun initData()

    protected abstract fun onVisible()

    protected abstract fun onInvisible()
}
