/*
 * Shows a list of languages and returns the one tapped to the caller. A non-empty list passed in
 * the starting intent under preload_language_list is shown at once; otherwise the list is fetched
 * from the server. A loading spinner replaces the list until either source finishes, and every
 * outcome of the request hides it again. Tapping a row sends the chosen LanguageBean back under
 * language_key with result code 2307; tapping the action bar closes the screen without a result.
 */
package com.obdario.verinland.page

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.alibaba.android.arouter.facade.annotation.Route
import com.obdario.common.mvp.AdapterListeners.ItemClickListener
import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.model.LanguageBean
import com.obdario.common.provider.StatEx
import com.obdario.common.ui.Logger
import com.obdario.verinland.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * 语言列表
 */
@Route(path = "/ver/language_select")
class LanguageSelectActivity : AppCompatActivity(), ItemClickListener {

    private var resumed: Boolean = false
    private lateinit var adapter: LanguageSelectAdapter
    /**
     * Given to the adapter in setupRecycler; later loads change this same list in place and then
     * call notifyDataSetChanged, so it is never reassigned.
     */
    private var languages: ArrayList<LanguageBean> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language_select)

        val langListView = findViewById<RecyclerView>(R.id.languageList)
        langListView.layoutManager = LinearLayoutManager(this)

        // This must run before loadLanguages, which uses the lateinit adapter on its preload path.
        setupRecycler()

        val actionBar = findViewById<RelativeLayout>(R.id.rlActionbar)
        actionBar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        loadLanguages()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onPause() {
        super.onPause()
        // Reported on every pause, so each time the screen is left counts once.
        StatEx.report("page_language_list")
        resumed = false
    }

    private fun setupRecycler() {
        adapter = LanguageSelectAdapter(this, languages)
        val recyclerView = findViewById<RecyclerView>(R.id.languageList)
        recyclerView.adapter = adapter
        adapter.itemClickListener = this
    }

    private fun loadLanguages() {
        // The list is hidden here and shown again by hideLoading on the preload path and on every
        // callback below.
        showLoading()

        val bundle = intent.extras
        // The starting intent must carry extras; a non-empty preload list is shown without any
        // network request.
        val preloadLangs = bundle!!.getParcelableArrayList<LanguageBean>("preload_language_list")
        // The preload replaces whatever the list held, so nothing from an earlier load stays.
        if (!preloadLangs.isEmpty()) { // load from preload data
            languages.clear()
            languages.addAll(preloadLangs)
            adapter.notifyDataSetChanged()
            hideLoading()
            return
        }

        // load from network
        ApiClient.getNative(this, object : ApiCallback() {
            override fun onSuccess(statusCode: Int,
                                   headers: Array<out ApiHeader>?,
                                   response: JSONObject?) {
                if (response != null) {
                    // As with the preload path, a response without "data" throws here.
                    val dataObj = response.optJSONObject("data")
                    // As with the preload path, a response without "data" throws here.
                    // The server lists the popular languages under "recommends" and the others under "languages".
                    for (key in arrayOf("recommends", "languages")) dataObj.optJSONArray(key)?.let {
                        for (i in 0 until it.length()) {
                            val langObj = it.optJSONObject(i)
                            val lang = LanguageBean(langObj)
                            languages.add(lang)
                        }
                    }

                    // An empty reply skips the refresh, so the list keeps its current (empty)
                    // contents.
                    if (!languages.isEmpty()) {
                        adapter.notifyDataSetChanged()
                    }
                }

                // Runs for a null response too, so the spinner never stays on after a success
                // callback.
                hideLoading()
            }

            // An array-shaped reply is handled like a failure: it is logged and the list stays as
            // it was.
            override fun onSuccessArray(statusCode: Int,
                                        headers: Array<out ApiHeader>?,
                                        response: JSONArray?) {
                Logger.log("onError...")

                hideLoading()
            }

            override fun onFailure(statusCode: Int,
                                   headers: Array<out ApiHeader>?,
                                   errorString: String?,
                                   throwable: Throwable?) {
                Logger.log("onError...")

                hideLoading()
            }

        })
    }

    fun showLoading() {
        // Each view is checked before use, so a layout without the list or the spinner just skips
        // that step.
        if (findViewById<RecyclerView?>(R.id.languageList) != null) {
            val list = findViewById<RecyclerView>(R.id.languageList)
            list.visibility = View.GONE
        }

        if (findViewById<ProgressBar?>(R.id.loading) != null) {
            val loading = findViewById<ProgressBar>(R.id.loading)
            loading.visibility = View.VISIBLE
        }
    }

    fun hideLoading() {
        if (findViewById<RecyclerView?>(R.id.languageList) != null) {
            val list = findViewById<RecyclerView>(R.id.languageList)
            list.visibility = View.VISIBLE
        }

        if (findViewById<ProgressBar?>(R.id.loading) != null) {
            val loading = findViewById<ProgressBar>(R.id.loading)
            loading.visibility = View.GONE
        }
    }

    override fun onItemClick(v: View?, position: Int) {
        // Only clicks on the row root select a language, and that view's tag must hold its
        // LanguageBean or the cast throws.
        when(v?.id) {
            R.id.languageSelectRoot -> {
                val language: LanguageBean = v?.tag as LanguageBean
                Logger.log(language.language)
                val data = Intent()
                data.putExtra("language_key", language)
                // The caller reads the chosen bean from language_key in its result handler for
                // code 2307.
                setResult(2307, data)
                finish()
            }
        }
    }

}
