/*
 * Collects the user's gender and age on one page of a multi-page profile form hosted by
 * FillInUserInfoActivity. Tapping one of two layouts sets the gender code and restyles both
 * options, while the age area opens a date picker whose year alone sets the age. After every
 * change the next button is re-checked, and it only gets its click listener once both values are
 * valid. That click writes both values into the activity and moves it to page 2. A page-view event
 * is reported from onResume or setUserVisibleHint, whichever finds the page both resumed and
 * visible.
 */
package com.obdario.verinland.page

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.bruce.pickerview.popwindow.DatePickerPopWin
import com.obdario.common.provider.StatEx
import com.obdario.common.ui.Logger
import com.obdario.common.systembar.StatusBarHelper
import com.obdario.verinland.R
import java.util.Calendar

class GenderAgeFragment : Fragment(), View.OnClickListener {
    companion object Factory {

        fun newInstance() = GenderAgeFragment()
    }

    private lateinit var root: View

    private var gender: String? = null
    private var age = 0

    /**
     * The next button is not wired here; refreshNextButton attaches its listener only once the
     * form is valid.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_gender_age, container, false)
        root.findViewById<LinearLayout>(R.id.llMale).setOnClickListener(this)
        root.findViewById<LinearLayout>(R.id.llFemale).setOnClickListener(this)
        root.findViewById<LinearLayout>(R.id.ageRoot).setOnClickListener(this)
        root.findViewById<TextView>(R.id.tvBackToPhotoAndName).setOnClickListener(this)
        return root
    }

    private var isPageResumed = false
    override fun onResume() {
        super.onResume()
        isPageResumed = true
        // Covers a resume while this page is already the visible one; becoming visible later is
        // handled in setUserVisibleHint.
        if (userVisibleHint) {
            StatEx.report("page_gender_age")
        }
    }

    override fun onPause() {
        super.onPause()
        isPageResumed = false
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The hint can change before the fragment is resumed, so the status bar setup and report
        // run only when both hold.
        if (isVisibleToUser && isResumed) {
            StatusBarHelper.with(activity!!).init()
            Logger.log("setUserVisibleHint")
            StatEx.report("page_gender_age")
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.llMale -> selectGender(true)
            R.id.llFemale -> selectGender(false)
            // This branch is reachable only after refreshNextButton found age and gender valid, so
            // gender is non-null here.
            R.id.tvGoToLanguageSelect -> {
                val activity = activity as FillInUserInfoActivity
                activity.run {
                    // The gender code, "1" or "2", is stored under the key "sex", and the age as
                    // its decimal string.
                    saveField("sex", gender!!)
                    saveField("age", age.toString())
                    setPage(2)
                }
            }
            R.id.tvBackToPhotoAndName -> (activity as FillInUserInfoActivity).onBackPressed()
            R.id.ageRoot -> {
                // Date picker; the age is derived from the picked year
                DatePickerPopWin.Builder(activity!!, object : DatePickerPopWin.OnDatePickedListener {
                    override fun onDatePickCompleted(year: Int, month: Int, day: Int, format: String?) {

                        Logger.log("$year : $month : $day")
                        val curYear = Calendar.getInstance().get(Calendar.YEAR)
                        // Only a strictly earlier year counts, so a year ten before the current
                        // one gives age 10; the current or a later year shows the error toast and
                        // leaves the previous age untouched.
                        if (curYear > year) {
                            age = curYear - year
                            Logger.log("age: $age")
                            refreshAge()
                            refreshNextButton()
                        } else {
                            Toast.makeText(context, getString(R.string.txt_age_format_error), Toast.LENGTH_SHORT).show()
                        }
                    }
                }).textConfirm(getString(R.string.txt_confirm))
                    .btnTextSize(16).viewTextSize(16).minYear(1949)
                    .maxYear(2049).dateChose("2000-1-1")
                    .build()
                    .showPopWin(activity!!)

            }
        }
    }

    /**
     * Sets the gender code and swaps the selected and placeholder styles on both options, so
     * exactly one looks chosen.
     */
    private fun selectGender(male: Boolean) {
        if (male) {
            gender = "1"
            root.findViewById<ImageView>(R.id.imgMale).setBackgroundResource(R.drawable.icon_male_header_selected)
            root.findViewById<TextView>(R.id.tvMale).setTextColor(ContextCompat.getColor(activity!!, R.color.male_selected_color))
            root.findViewById<ImageView>(R.id.imgFemale).setBackgroundResource(R.drawable.icon_female_header_holder)
            root.findViewById<TextView>(R.id.tvFemale).setTextColor(ContextCompat.getColor(activity!!, R.color.txt_grey))
        } else {
            gender = "2"
            root.findViewById<ImageView>(R.id.imgFemale).setBackgroundResource(R.drawable.icon_female_header_selected)
            root.findViewById<TextView>(R.id.tvFemale).setTextColor(ContextCompat.getColor(activity!!, R.color.female_selected_color))
            root.findViewById<ImageView>(R.id.imgMale).setBackgroundResource(R.drawable.icon_male_header_holder)
            root.findViewById<TextView>(R.id.tvMale).setTextColor(ContextCompat.getColor(activity!!, R.color.txt_grey))
        }
        refreshNextButton()
    }

    /**
     * Skips the initial age of 0 so the label keeps its layout text until a year is picked.
     */
    private fun refreshAge() {
        if (isAgeValid()) {
            root.findViewById<TextView>(R.id.tvAge).text = age.toString()
        }
    }

    private fun isAgeValid() = age > 0

    private fun isGenderValid() = !gender.isNullOrEmpty()

    private fun isFormValid(): Boolean {
        if (!isAgeValid()) return false
        if (!isGenderValid()) return false
        return true
    }

    /**
     * Only ever enables the button; neither value is reset in this class, so once valid the form
     * stays valid.
     */
    private fun refreshNextButton() {
        if (isFormValid()) {
            root.findViewById<TextView>(R.id.tvGoToLanguageSelect).setOnClickListener(this)
            root.findViewById<TextView>(R.id.tvGoToLanguageSelect).setBackgroundResource(R.drawable.phone_login_btn_select_bg)
            root.findViewById<TextView>(R.id.tvGoToLanguageSelect).setTextColor(ContextCompat.getColor(activity!!, R.color.white))
        }
    }
}
