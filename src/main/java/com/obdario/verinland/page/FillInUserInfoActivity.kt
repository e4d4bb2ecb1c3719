/*
 * Runs a three-page, non-swipeable pager that collects profile details, using the hardware back
 * button to step back one page at a time. At creation it fetches the language list into languages
 * in the background and seeds answers with default language ids. saveField is the one store for
 * entered values: it persists name, photo, sex and age to UserPrefs and records every accepted
 * pair in answers. setupKeyboardScroll wires a scroll view so a touch hides the keyboard and
 * layout changes keep a target view above it.
 */
package com.obdario.verinland.page

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ScrollView
import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.model.LanguageBean
import com.obdario.common.userprefs.UserPrefs
import com.obdario.common.ui.InputUtils
import com.obdario.common.ui.Logger
import com.obdario.common.weiget.NoneSwipeableViewPager
import com.obdario.verinland.R
import org.json.JSONArray
import org.json.JSONObject

class FillInUserInfoActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var adapter: InfoPagerAdapter
    /**
     * Filled only by the loadLanguages reply, so it stays empty until that reply arrives and stays
     * empty if the request fails.
     */
    val languages: ArrayList<LanguageBean> = ArrayList()
    /**
     * Default language ids, put into answers by loadInitialValues before the user picks anything.
     */
    private val nativeId: Int = 12
    private val targetId: Int = 7
    /**
     * Holds every non-empty pair passed to saveField; saving the same key again replaces the
     * earlier value.
     */
    val answers: HashMap<String, String> = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestWindowFeature has to run before setContentView, which is why this block comes
        // first; any exception is swallowed and the layout still loads.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        } catch (e: Exception) {
        }

        setContentView(R.layout.activity_fillin_info)

        adapter = InfoPagerAdapter(supportFragmentManager)
        val viewPager = findViewById<NoneSwipeableViewPager>(R.id.viewpager)
        viewPager.adapter = adapter
        // The request is asynchronous, so languages is still empty when loadInitialValues runs and
        // when onCreate returns.
        loadLanguages()
        loadInitialValues()
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setupKeyboardScroll(scrollView: ScrollView?, targetView: View?) {
        // With either view missing, no listeners are attached at all.
        if (scrollView == null || targetView == null) {
            return
        }

        // Returning false leaves the touch to the scroll view, so it still scrolls after hiding
        // the keyboard.
        scrollView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                InputUtils.hideKeyboard(this@FillInUserInfoActivity)
                targetView.clearFocus()
                return false
            }

        })
        // Each call adds another layout listener, so calling this twice for one scroll view gives
        // two listeners.
        scrollView.viewTreeObserver.addOnGlobalLayoutListener(
                KeyboardScrollListener(scrollView, targetView))
    }

    override fun onBackPressed() {
        val vp = findViewById<NoneSwipeableViewPager>(R.id.viewpager)
        val cur = vp.currentItem
        Logger.log("current item when onBackPressed: $cur ")
        // Pages 1 and 2 step back one page and only page 0 leaves the activity; the adapter has
        // just three pages, so no other index occurs.
        when (cur) {
            0 -> super.onBackPressed()
            1 -> setPage(0)
            2 -> setPage(1)
        }
    }

    inner class InfoPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // getCount is 3, so positions are 0 to 2; the else branch falls back to the first
            // page.
            return when (position) {
                0 -> PhotoNameFragment.newInstance()
                1 -> GenderAgeFragment.newInstance()
                2 -> InfoStepThreeFragment.newInstance()
                else -> PhotoNameFragment.newInstance()
            }
        }

        override fun getCount(): Int {
            return 3
        }
    }

    fun setPage(page: Int) {
        val vp = findViewById<NoneSwipeableViewPager>(R.id.viewpager)
        vp.setCurrentItem(page)
    }

    fun saveField(key: String, value: String) {
        // A pair with an empty key or value is dropped entirely, reaching neither UserPrefs nor
        // answers.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return
        }

        // Keys outside this list are not persisted, but they still reach answers below.
        when (key) {
            "name" -> UserPrefs.setUserName(this@FillInUserInfoActivity, value)
            "photo" -> UserPrefs.setUserPic(this@FillInUserInfoActivity, value)
            "sex" -> UserPrefs.setUserGender(this@FillInUserInfoActivity, value)
            "age" -> UserPrefs.setUserAge(this@FillInUserInfoActivity, value)
            // language ids are only kept in the answers map
            "native_id" -> {
            }
            "target_id" -> {
            }
        }
        answers.put(key, value)
    }

    private fun loadInitialValues() {
        saveField("native_id", nativeId.toString())
        saveField("target_id", targetId.toString())
    }

    private fun loadLanguages() {
        ApiClient.getNative(this, object : ApiCallback() {
            override fun onSuccess(statusCode: Int,
                                   headers: Array<ApiHeader>?,
                                   response: JSONObject?) {
                // A null reply leaves languages unchanged.
                response ?: return
                // A reply without "data" adds no languages.
                val dataObj = response.optJSONObject("data") ?: return
                // The server lists the popular languages under "recommends" and the others under "languages".
                for (key in arrayOf("recommends", "languages")) dataObj.optJSONArray(key)?.let {
                    // Entries are appended in reply order, recommends before languages, and the
                    // list is never cleared here.
                    for (i in 0 until it.length()) {
                        val langObj = it.optJSONObject(i)
                        val lang = LanguageBean(langObj)
                        languages.add(lang)
                    }
                }
            }

            override fun onSuccessArray(statusCode: Int,
                                        headers: Array<ApiHeader>?,
                                        response: JSONArray?) {
                // An array-shaped reply is handled like a failure: it is logged and languages
                // stays unchanged.
                Logger.log("onError...")
            }

            override fun onFailure(statusCode: Int,
                                   headers: Array<ApiHeader>?,
                                   errorString: String?,
                                   throwable: Throwable?) {
                Logger.log("onError...")
            }

        })
    }

    override fun onClick(v: View?) {
    }

}
