/*
 * Base activity for MVP screens. onCreate creates the presenter, attaches this activity to it as
 * the view, sets the layout, and adapts the screen density and the status bar. It then calls the
 * subclass hooks initView, initData and initListener, in that order. onDestroy detaches the
 * presenter again. The toolbar's left button closes the screen, and the right button and the
 * loading calls do nothing.
 */
package com.obdario.common.mvp

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.obdario.common.systembar.StatusBarHelper
import com.obdario.common.ui.DensityAdapter
import com.obdario.common.ui.ToolbarHelper
import com.obdario.common.weiget.LoadingDialog

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
abstract class BaseActivity<P : BasePresenter<in V>, V : MvpView> : AppCompatActivity(), MvpView,
    ToolbarHelper.ToolbarListener {

    protected var presenter: P? = null
        private set

    private var loadingDialog: LoadingDialog? = null

    /**
     * 子类可覆盖此方法来控制是否启用状态栏。
     */
    open val isStatusBarEnabled: Boolean = true

    protected abstract val layoutId: Int

    protected abstract fun createPresenter(): P?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = createPresenter()
        if (presenter != null) {
            // This is an unchecked cast, so the concrete activity must itself implement the V its
            // presenter expects.
            presenter?.attachView(this as V)
        }
        loadingDialog = LoadingDialog()
        // The layout is set before the init hooks, so its views already exist when initView,
        // initData and initListener run.
        setContentView(layoutId)
        initScreenAdapt()
        initImmersionBar()
        initView()
        initData()
        initListener()
    }

    /**
     * 启用状态栏时初始化状态栏。
     */
    protected fun initImmersionBar() {
        if (isStatusBarEnabled) {
            StatusBarHelper.with(this)
                .setDarkFont(true, 0.2f).init()
        }
    }

    protected fun initScreenAdapt() {
        DensityAdapter.adaptDensity(this, 360)
    }

    protected abstract fun initView()

    protected abstract fun initData()

    protected abstract fun initListener()

    override fun onLeftClick() {
        finish()
    }

    override fun onRightClick() {

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (presenter != null) {
            // Clears the presenter's reference to this activity, so it no longer reaches the
            // destroyed screen.
            presenter!!.detachView()
        }
    }

    override fun showLoading() {
    }

    override fun hideLoading() {
    }
}
