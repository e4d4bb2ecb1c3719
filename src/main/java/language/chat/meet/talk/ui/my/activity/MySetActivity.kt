/*
 * Settings screen that shows the app version, signs the user out, opens the terms and privacy
 * pages in WebViewActivity, and keeps a notification-sound switch. It has no presenter and loads
 * nothing in initData, so all its behaviour sits in the click and change listeners set in
 * initView. The switch writes its value to preferences and passes the same value to the IM
 * helper's offline-push setting.
 */
package language.chat.meet.talk.ui.my.activity

import android.content.Intent
import android.support.v7.widget.Toolbar

import com.alibaba.android.arouter.facade.annotation.Route
import com.obdario.common.mvp.BaseActivity
import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView
import com.obdario.common.im.IMHelper
import com.obdario.common.im.session.ImSessionHelper
import com.obdario.common.ui.DeviceUtil
import com.obdario.common.ui.PrefsUtil
import com.obdario.common.ui.ToolbarHelper

import kotlinx.android.synthetic.main.activity_my_set.*

import language.chat.meet.talk.R
import language.chat.meet.talk.ui.login.activity.WebViewActivity

@Route(path = "/app/my_set")
class MySetActivity : BaseActivity<BasePresenter<MvpView>, MvpView>() {

    private lateinit var toolbar: Toolbar
    override val layoutId: Int
        get() = R.layout.activity_my_set

    /**
     * No presenter is created, so nothing on this screen goes through the MVP layer.
     */
    override fun createPresenter(): BasePresenter<MvpView>? {
        return null
    }

    override fun initListener() {
        // Only a title is set, with no right icon; the helper is not kept because nothing changes
        // the toolbar later.
        ToolbarHelper(toolbar)
                .setTitle(getString(R.string.set_title))
                .setListener(this)
                .reset()
        setSupportActionBar(toolbar)
    }

    override fun initView() {
        // Toolbar is bound here because initListener reads this lateinit field.
        toolbar = findViewById(R.id.toolbar)
        tvSetVersion.text = DeviceUtil.getAppVersionName(this)
        // Logout goes through ImSessionHelper.signOut with the web client id string resource.
        tvSetLogout.setOnClickListener { ImSessionHelper.signOut(this, getString(R.string.default_web_client_id)) }
        llSetTermService.setOnClickListener {
            // Both pages open through the same activity. The "web_url" and "web_title" extra keys
            // must match what WebViewActivity reads.
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("web_url", "http://app.example/TermsOfService.html")
            intent.putExtra("web_title", getString(R.string.terms_service))
            startActivity(intent)
        }
        llSetPrivacyPoilcy.setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("web_url", "http://app.example/PrivacyPolicy.html")
            intent.putExtra("web_title", getString(R.string.privacy_policy))
            startActivity(intent)
        }
        // Defaults to true when the preference was never stored; the cast requires the stored
        // value to be a Boolean.
        imSoundSwitch.isChecked = PrefsUtil.getValue(this, "notifi_sound_switch", true) as Boolean
        // Each change is both saved and applied to offline push, so the saved preference and the
        // push setting stay in step.
        imSoundSwitch.setOnCheckedChangeListener { _, isChecked ->
            PrefsUtil.putValue(this, "notifi_sound_switch", isChecked)
            IMHelper.getInstance().setOfflinePushEnabled(this, isChecked)
        }
    }

    /**
     * Nothing to load; the view state is filled in initView.
     */
    override fun initData() {

    }
}
