/*
 * Third step of the profile form: the user picks a native and a target language, each through
 * LanguageSelectActivity, and then submits. Picks are stored with host.saveField under "native_id"
 * and "target_id". showLanguages shows them by matching those answers against the host's language
 * list, on every resume and after each pick. submit sends every answer the host holds. Only on
 * success are the chosen languages saved to UserPrefs and the main page opened; an array reply or
 * a failure only shows a toast.
 */
package com.obdario.verinland.page

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.model.LanguageBean
import com.obdario.common.router.RouterHelper
import com.obdario.common.userprefs.UserPrefs
import com.obdario.verinland.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * Last step of FillInUserInfoActivity: the native and the target language, each picked on the
 * language list, then the answers of all steps are sent as the user's profile.
 */
class InfoStepThreeFragment : Fragment(), View.OnClickListener {
    companion object {
        /**
         * The request code tells onActivityResult which answer a picked language belongs to.
         */
        private const val REQUEST_NATIVE = 1
        private const val REQUEST_TARGET = 2

        /** The result code LanguageSelectActivity answers with. */
        private const val RESULT_LANGUAGE = 2307

        fun newInstance() = InfoStepThreeFragment()
    }

    private lateinit var root: View

    private val host: FillInUserInfoActivity
        get() = activity as FillInUserInfoActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_info_step_three, container, false)
        root.findViewById<View>(R.id.llNativeLanguage).setOnClickListener(this)
        root.findViewById<View>(R.id.llTargetLanguage).setOnClickListener(this)
        root.findViewById<View>(R.id.tvFinish).setOnClickListener(this)
        root.findViewById<View>(R.id.tvBackToGenderAge).setOnClickListener(this)
        return root
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on each resume keeps the labels in step with the answers and the host's
        // language list whenever this step comes back into view.
        showLanguages()
    }

    /** The language an answer names, once the list has loaded. */
    private fun language(key: String): LanguageBean? =
        host.languages.firstOrNull { it.id.toString() == host.answers[key] }

    private fun showLanguages() {
        // A missing answer, or one not found in the list, shows an empty label.
        root.findViewById<TextView>(R.id.tvNativeLanguage).text = language("native_id")?.language ?: ""
        root.findViewById<TextView>(R.id.tvTargetLanguage).text = language("target_id")?.language ?: ""
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.llNativeLanguage -> chooseLanguage(REQUEST_NATIVE)
            R.id.llTargetLanguage -> chooseLanguage(REQUEST_TARGET)
            R.id.tvBackToGenderAge -> host.onBackPressed()
            R.id.tvFinish -> submit()
        }
    }

    private fun chooseLanguage(requestCode: Int) {
        val intent = Intent(activity, LanguageSelectActivity::class.java)
        intent.putParcelableArrayListExtra("preload_language_list", host.languages)
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val chosen = data?.getParcelableExtra<LanguageBean>("language_key")
        // A cancelled pick, or any other result code, leaves the answers unchanged.
        if (resultCode == RESULT_LANGUAGE && chosen != null) {
            // Any request code other than REQUEST_NATIVE stores the pick as the target language.
            host.saveField(if (requestCode == REQUEST_NATIVE) "native_id" else "target_id", chosen.id.toString())
            showLanguages()
        }
    }

    /** Sends the answers as the profile; on success the languages are kept and the main page opens. */
    private fun submit() {
        // All answers from every step go out as one JSON object built from the host's answers map.
        ApiClient.updateUserCenter(host, JSONObject(host.answers as Map<*, *>).toString(), object : ApiCallback() {
            override fun onSuccess(statusCode: Int, headers: Array<out ApiHeader>?, response: JSONObject?) {
                // Each language is stored as a one-element JSON array of its toJsonString. A
                // language not found in the list is not stored.
                language("native_id")?.let { UserPrefs.setUserNativeLang(host, "[" + it.toJsonString() + "]") }
                language("target_id")?.let { UserPrefs.setUserTargetLang(host, "[" + it.toJsonString() + "]") }
                RouterHelper.navigate(host, "/app/main")
                host.finish()
            }

            override fun onSuccessArray(statusCode: Int, headers: Array<out ApiHeader>?, response: JSONArray?) {
                Toast.makeText(host, "$statusCode", Toast.LENGTH_SHORT).show()
            }

            override fun onFailure(statusCode: Int, headers: Array<out ApiHeader>?, message: String?, throwable: Throwable?) {
                Toast.makeText(host, message ?: "$statusCode", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
