/*
 * Shows the outcome of a match. The user's own avatar, name, gender and age label and native
 * language come from UserPrefs and fill the right side; the matched person's details come from the
 * MeetResultModel extra and fill the left side. Tapping tvKnowTa fetches the matched person's
 * profile by identify, caches it, opens a chat and closes this screen. tvGiveBtn closes the screen
 * without making a request. tvKnowTa stays disabled while the profile request is running.
 */
package language.chat.meet.talk.ui.meet

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.content.res.ResourcesCompat
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.model.PersonBean
import com.obdario.common.provider.StatEx
import com.obdario.common.systembar.StatusBarHelper
import com.obdario.common.userprefs.PersonCache
import com.obdario.common.userprefs.UserPrefs
import jp.wasabeef.glide.transformations.CropCircleTransformation
import kotlinx.android.synthetic.main.layout_meet_result.*
import language.chat.meet.talk.R
import language.chat.meet.talk.profile.MeetResultModel
import language.chat.meet.talk.ui.chat.activity.ChatMessageActivity
import org.json.JSONArray
import org.json.JSONObject

class MeetResultActivity : FragmentActivity(), View.OnClickListener {
    private var meetResult: MeetResultModel? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarHelper.with(this).setDarkFont(true, 0.2f).init()
        setContentView(R.layout.layout_meet_result)
        // The extra is written under meetKey by MeetLoadingActivity just before it starts this
        // screen.
        meetResult = intent?.getSerializableExtra(MeetActivity.meetKey) as MeetResultModel
        populateViews()
    }

    override fun onResume() {
        super.onResume()
        StatEx.report("page_meet_result")
    }

    private fun populateViews() {
        // Returning here also leaves both buttons without click listeners.
        if (meetResult == null)
            return
        tvGiveBtn.setOnClickListener(this)
        tvKnowTa.setOnClickListener(this)
        // The score is shown only when it is positive. For example, 87 formats txt_fate_fen with
        // "87" and appends "%"; otherwise the layout's own text stays.
        if (meetResult!!.score > 0)
            tvMeetFate.text = "${getString(R.string.txt_fate_fen, meetResult!!.score.toString())}%"
        val myPic = UserPrefs.getUserPic(this)
        loadAvatar(myPic, ivMeetRightIcon, R.color.meet_my_pic_bg)
        tvMeetRightName.text = UserPrefs.getUserName(this)
        val myGender = UserPrefs.getUserGender(this)
        val myAge = UserPrefs.getUserAge(this)
        setGenderLabel(myGender, myAge, tvMeetRightGender)

        val mineLng = UserPrefs.getUserNativeShort(this)
        val mineLngIcon = UserPrefs.getUserNativeIcon(this)
        setLanguageLabel(mineLng, mineLngIcon, tvMeetRightLanguage,
                tvMeetRightLanguageIcon, tvMeetRightLanguageLayout)

        val meetPic = meetResult?.pic
        loadAvatar(meetPic, ivMeetLeftIcon, R.color.meet_meet_pic_bg)
        tvMeetLeftName.text = meetResult?.name
        val meetGender = meetResult!!.sex
        val meetAge = meetResult!!.age
        setGenderLabel(meetGender, meetAge, tvMeetLeftGender)
        setLanguageLabel(meetResult!!.nativeKey, meetResult!!.img, tvMeetLeftLanguage,
                tvMeetLeftLanguageIcon, tvMeetLeftLanguageLayout)
    }

    /**
     * Loads the image with a circular crop. The uri may be null, as it is for the matched person
     * when meetResult has no pic.
     */
    private fun loadAvatar(uri: String?, imageView: ImageView, colorRes: Int) {
        Glide.with(this@MeetResultActivity)
                .load(uri)
                .bitmapTransform(CropCircleTransformation(this))
                .into(imageView)
    }

    /**
     * The age always becomes the label text. Gender codes "1", "2" and "3" pick the background and
     * leading icon; any other value, including null, leaves the layout's default look.
     */
    private fun setGenderLabel(gender: String?, age: String?, target: TextView?) {
        target?.text = age
        when (gender) {
            "1" -> {
                target?.background = ResourcesCompat.getDrawable(resources, R.drawable.meet_label_male, null)
                target?.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(resources, R.mipmap.icon_male_white, null)
                        , null, null, null)
            }
            "2" -> {
                target?.background = ResourcesCompat.getDrawable(resources, R.drawable.meet_label_female, null)
                target?.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(resources, R.mipmap.icon_female_white, null)
                        , null, null, null)
            }
            "3" -> {
                target?.background = ResourcesCompat.getDrawable(resources, R.drawable.meet_label_other, null)
                target?.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(resources, R.drawable.gender_other, null)
                        , null, null, null)
            }
        }
    }

    /**
     * Empty or null text hides the whole language group and skips the icon load. Otherwise target
     * must be non-null because of the !! dereference.
     */
    private fun setLanguageLabel(text: String?, iconUrl: String?, target: TextView?, iconTarget: ImageView?, groupTarget: ViewGroup) {
        if (TextUtils.isEmpty(text)) {
            groupTarget.visibility = View.GONE
        } else {
            target!!.text = text
            Glide.with(this)
                    .load(iconUrl)
                    .into(iconTarget)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvKnowTa -> {
                // Disabling the button blocks duplicate requests from repeated taps; each of the
                // three callbacks enables it again.
                tvKnowTa.isEnabled = false
                ApiClient.getInfoById(this, meetResult!!.identify, object : ApiCallback() {
                    override fun onSuccess(code: Int, headers: Array<out ApiHeader>?, response: JSONObject?) {
                        tvKnowTa.isEnabled = true
                        // A null response leaves the screen open with the button enabled again, so
                        // the user can retry.
                        if (response != null) {
                            val data = response.optJSONObject("data")
                            val personInfo = PersonBean(data)
                            // The profile is cached before the chat screen starts, which then
                            // receives the same PersonBean.
                            PersonCache.savePerson(personInfo)
                            ChatMessageActivity.startChat(this@MeetResultActivity, personInfo)
                            // Closing here means that going back from the chat does not return to
                            // this result screen.
                            finish()
                        }
                    }

                    override fun onSuccessArray(code: Int, headers: Array<out ApiHeader>?, response: JSONArray?) {
                        tvKnowTa.isEnabled = true
                    }

                    override fun onFailure(code: Int, headers: Array<out ApiHeader>?, response: String?, e: Throwable?) {
                        tvKnowTa.isEnabled = true
                    }

                })
            }
            R.id.tvGiveBtn -> finish()
        }
    }
}
