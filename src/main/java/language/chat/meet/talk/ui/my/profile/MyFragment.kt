/*
 * Shows the signed-in user's profile page: avatar, gender, name, age, summary, labels and native
 * and target languages, all read from local preference stores rather than fetched here. initData
 * draws every section once. onResume redraws labels or languages only when a matching "changed"
 * flag is set in PrefsUtil, and clears each flag after use. A set info flag instead sends the
 * stored fields through the presenter, and its success callback redraws the header. Clicks open
 * the edit, friend and settings screens or the pay route.
 */
package language.chat.meet.talk.ui.my.profile

import android.annotation.SuppressLint
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.obdario.common.router.RouterHelper
import com.obdario.common.mvp.BaseMvpFragment
import com.obdario.common.model.Label
import com.obdario.common.model.LanguageBean
import com.obdario.common.model.UserProfile
import com.obdario.common.provider.StatEx
import com.obdario.common.ui.PrefsUtil
import com.obdario.common.userprefs.UserPrefs

import jp.wasabeef.glide.transformations.CropCircleTransformation

import kotlinx.android.synthetic.main.fragment_my.*

import language.chat.meet.talk.R
import language.chat.meet.talk.context.LabelBackgrounds
import language.chat.meet.talk.mvp.contract.MyContract
import language.chat.meet.talk.mvp.presenter.MyPresenter
import language.chat.meet.talk.ui.my.activity.InfoEditActivity
import language.chat.meet.talk.ui.my.activity.LabelEditActivity
import language.chat.meet.talk.ui.my.activity.LanguageEditActivity
import language.chat.meet.talk.ui.my.activity.MyFriendActivity
import language.chat.meet.talk.ui.my.activity.MySetActivity
import language.chat.meet.talk.widget.flowlayout.FlowLayout
import language.chat.meet.talk.widget.flowlayout.TagAdapter

import org.json.JSONArray
import org.json.JSONObject

/**
 * 个人信息(首页)
 */
class MyFragment : BaseMvpFragment<MyPresenter, MyContract.MyView>(), View.OnClickListener, MyContract.MyView {

    /**
     * Supplies the presenter that submitUserInfo calls and whose model updateLabels uses to parse
     * the stored label JSON.
     */
    override fun createPresenter(): MyPresenter? {
        return MyPresenter()
    }

    override val layoutId: Int
        get() = R.layout.fragment_my

    /**
     * All eight header and row views share this fragment as their click listener, so onClick must
     * handle each of their ids.
     */
    override fun initView() {

        ivMySetting.setOnClickListener(this)
        ivMyEdit.setOnClickListener(this)
        llMyLabel.setOnClickListener(this)
        llMyNative.setOnClickListener(this)
        llMyTarget.setOnClickListener(this)

        llMyFriend.setOnClickListener(this)
        llMyVip.setOnClickListener(this)
        llSetting.setOnClickListener(this)
    }

    /**
     * Reports a page statistic, then draws everything from stored preferences.
     */
    override fun initData() {
        StatEx.report("user_page")

        updateProfileView()
        updateLabels()
        updateLanguages()
    }

    /**
     * The payload is built only from the values currently in UserPrefs. The result comes back
     * through onUpdateSuccess, which redraws the header.
     */
    private fun submitUserInfo() {
        val userProfile = UserProfile()
        val userInfo = userProfile.getUserInfo()
        userInfo.pic = UserPrefs.getUserPic(appContext!!)
        userInfo.name = UserPrefs.getUserName(appContext!!)
        userInfo.age = UserPrefs.getUserAge(appContext!!)
        userInfo.sex = UserPrefs.getUserGender(appContext!!)
        userInfo.summary = UserPrefs.getUserAbstract(appContext!!)
        presenter?.updateUserInfo(appContext!!, userInfo)
    }

    override fun onVisible() {
    }

    override fun onInvisible() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Native and target rows open the same LanguageEditActivity, told apart by 0 or 1. ivMySetting
     * and llSetting both open MySetActivity.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivMySetting -> startActivity(Intent(appContext, MySetActivity::class.java))
            R.id.ivMyEdit -> startActivity(Intent(appContext, InfoEditActivity::class.java))
            R.id.llMyLabel -> startActivity(Intent(appContext, LabelEditActivity::class.java))
            R.id.llMyNative -> LanguageEditActivity.start(activity, 0)
            R.id.llMyTarget -> LanguageEditActivity.start(activity, 1)
            R.id.llMyFriend -> startActivity(Intent(appContext, MyFriendActivity::class.java))
            // Reports the VIP tap before navigating by router path, so the count covers taps even
            // if navigation fails.
            R.id.llMyVip -> {
                StatEx.report("user_open_vip_page_num")
                RouterHelper.navigate(appContext!!, "/ver/pay")
            }
            R.id.llSetting -> startActivity(Intent(appContext, MySetActivity::class.java))
        }
    }

    /**
     * Only the header is redrawn here; labels and languages keep their current state.
     */
    override fun onUpdateSuccess() {
        updateProfileView()
    }

    @SuppressLint("StringFormatMatches")
    private fun updateProfileView() {
        // flHeader has no size until it is laid out, so its size is copied to the background image
        // in a global-layout callback. The callback removes itself, so each updateProfileView call
        // resizes the image once.
        val observer = flHeader.viewTreeObserver
        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val layoutParams = imgHeaderBg.layoutParams
                layoutParams.height = flHeader.height
                layoutParams.width = flHeader.width
                imgHeaderBg.setImageResource(R.mipmap.bg_profile)
                imgHeaderBg.requestLayout()
                observer.removeOnGlobalLayoutListener(this)
            }
        }
        observer.addOnGlobalLayoutListener(listener)

        val userHead = UserPrefs.getUserPic(appContext!!)
        // Loads the stored avatar into a circular crop, showing user_head_holder while loading and
        // on error.
        Glide.with(activity?.applicationContext)
                .load(userHead)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.user_head_holder)
                .centerCrop()
                .error(R.mipmap.user_head_holder)
                .centerCrop()
                .transform(CropCircleTransformation(appContext))
                .into(ivMyHead)
        val gender = UserPrefs.getUserGender(appContext!!)
        // "1" shows the male icon and "2" the female icon. Any other stored value, including
        // empty, hides the whole gender badge.
        when (gender) {
            "1" -> {
                rlMyGender.visibility = View.VISIBLE
                ivMyGender.setImageResource(R.mipmap.ic_male)
            }
            "2" -> {
                rlMyGender.visibility = View.VISIBLE
                ivMyGender.setImageResource(R.mipmap.ic_female)
            }
            else -> rlMyGender.visibility = View.GONE
        }
        tvMyName.text = UserPrefs.getUserName(appContext!!)
        val ageStr = UserPrefs.getUserAge(appContext!!)
        // An empty stored age hides the age view instead of showing blank text.
        if (TextUtils.isEmpty(ageStr).not()) {
            tvMyAge.text = ageStr
            tvMyAge.visibility = View.VISIBLE
        } else {
            tvMyAge.visibility = View.GONE
        }
        val abstract = UserPrefs.getUserAbstract(appContext!!)
        // With no stored summary, the R.string.my_desc text is shown in its place.
        if (TextUtils.isEmpty(abstract).not()) {
            tvMyAbstract.text = abstract
        } else {
            tvMyAbstract.text = getString(R.string.my_desc)
        }

        // The dot on the label row appears only when no label JSON is stored and user_open_label
        // is false. For example, json "" and false gives VISIBLE, but json "[]" gives GONE because
        // the string is not empty.
        val userOpenLabel = PrefsUtil.getValue(appContext!!, "user_open_label", false) as Boolean
        val json = PrefsUtil.getValue(appContext!!, "user_label_json", "") as String
        if (TextUtils.isEmpty(json) && !userOpenLabel) {
            ivMyLabelPoint.visibility = View.VISIBLE
        } else {
            ivMyLabelPoint.visibility = View.GONE
        }
    }

    /**
     * Pager visibility changes report the page here, and onResume reports it again when the
     * fragment is already visible, so both paths are counted.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            StatEx.report("page_main_mine")
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateLabels() {
        // With an empty stored string nothing changes, and both views keep their previous
        // visibility.
        val json = PrefsUtil.getValue(appContext!!, "user_label_json", "") as String
        if (TextUtils.isEmpty(json).not()) {
            val labels = presenter?.model?.parseLabels(JSONArray(json))
            // A null presenter gives null labels, so it lands in the else branch just as an empty
            // list does.
            if (labels?.isNotEmpty() == true) {
                tvMyLabelRecommend.visibility = View.GONE
                rvMylabel.visibility = View.VISIBLE
                // Each label becomes an inflated TextView with its tag text, or "" if null, and a
                // rounded background built from the label's color.
                rvMylabel.adapter = object : TagAdapter<Label>(labels) {
                    override fun getView(parent: FlowLayout?, position: Int, label: Label?): View {
                        return (LayoutInflater.from(appContext).inflate(R.layout.item_my_stranger_label, rvMylabel, false) as TextView)
                                .apply {
                                    text = label?.tag ?: ""
                                    background = LabelBackgrounds.createRoundedBackground(this@MyFragment.appContext!!, label?.color)
                                }
                    }

                }
            } else {
                tvMyLabelRecommend.visibility = View.VISIBLE
                rvMylabel.visibility = View.GONE
            }
        }
    }

    @SuppressLint("SetTextI18n", "DefaultLocale")
    private fun updateLanguages() {

        // Both preferences hold JSON arrays of language objects. Each count goes to its number
        // view, and the names are joined with a leading space. For example, two native entries
        // named A and B give nativeValue " A B" and a count of "2".
        val meNative = UserPrefs.getUserNativeLang(appContext!!)
        val meTarget = UserPrefs.getUserTargetLang(appContext!!)

        var nativeValue = ""
        var targetStr = ""

        if (TextUtils.isEmpty(meNative).not()) {
            val nativeArray = JSONArray(meNative)
            val nativeLength = nativeArray.length()
            tvMyNativeNum.text = nativeLength.toString()
            for (i in 0 until nativeLength) {
                val obj = nativeArray[i] as JSONObject
                val nativeBean = LanguageBean(obj)
                nativeValue = "$nativeValue ${nativeBean.inlandLanguage}"
            }
        }
        if (TextUtils.isEmpty(meTarget).not()) {
            val targetArray = JSONArray(meTarget)
            val targetLength = targetArray.length()
            tvMyTargetNum.text = targetLength.toString()
            for (i in 0 until targetLength) {
                val obj = targetArray[i] as JSONObject
                val targetBean = LanguageBean(obj)
                targetStr = "$targetStr ${targetBean.inlandLanguage}"
            }
        }
        // The summary line is set only when native names exist and the raw target preference is
        // non-empty. "%1s > %2s" gives minimum widths of 1 and 2, so trimmed names like "A B" and
        // "C" give "A B > C".
        if (TextUtils.isEmpty(nativeValue).not() && TextUtils.isEmpty(meTarget).not()) {
            tvMyLanguage.text = String.format(
                "%1s > %2s",
                nativeValue.trim(),
                targetStr.trim())
        }
    }

    override fun onResume() {
        super.onResume()
        if (userVisibleHint) {
            StatEx.report("page_main_mine")
        }
        // Each flag is reset after its refresh, so later resumes skip the work until the flag is
        // set to true again.
        if (PrefsUtil.getValue(appContext!!, "user_label_changed", false) as Boolean) {
            updateLabels()
            PrefsUtil.putValue(appContext!!, "user_label_changed", false)
        }
        if (PrefsUtil.getValue(appContext!!, "user_language_changed", false) as Boolean) {
            updateLanguages()
            PrefsUtil.putValue(appContext!!, "user_language_changed", false)
        }
        // Changed profile info is uploaded rather than redrawn at once; the header refresh waits
        // for onUpdateSuccess.
        if (PrefsUtil.getValue(appContext!!, "user_info_changed", false) as Boolean) {
            submitUserInfo()
            PrefsUtil.putValue(appContext!!, "user_info_changed", false)
        }
    }

}
