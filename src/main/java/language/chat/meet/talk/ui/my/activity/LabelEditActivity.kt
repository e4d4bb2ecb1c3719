/*
 * Lets the user move labels between a selected and an unselected tag flow, then submit the
 * selected set. initView first restores a cached selection from preferences and wires the tag
 * clicks. initData then shows the loading state and asks the presenter for labels, and showLabels
 * replaces both lists with the result and records the chosen list in savedLabels as a baseline.
 * Each tap moves one label to the front of the other list, rebuilds both adapters, and re-checks
 * whether the commit button should show. Commit caches the selection as JSON and sends its ids;
 * onUpdateSuccess refreshes the baseline and closes the screen.
 */
package language.chat.meet.talk.ui.my.activity

import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.alibaba.android.arouter.facade.annotation.Route
import com.obdario.common.mvp.BaseActivity
import com.obdario.common.mvp.BasePresenter
import com.obdario.common.ui.PrefsUtil
import com.obdario.common.ui.ToolbarHelper
import com.obdario.common.model.Label
import com.obdario.common.provider.StatEx

import language.chat.meet.talk.R
import language.chat.meet.talk.context.LabelBackgrounds
import language.chat.meet.talk.mvp.contract.LabelContract
import language.chat.meet.talk.mvp.model.bean.LabelResultBean
import language.chat.meet.talk.mvp.presenter.LabelPresenter
import language.chat.meet.talk.widget.flowlayout.FlowLayout
import language.chat.meet.talk.widget.flowlayout.TagAdapter
import language.chat.meet.talk.widget.flowlayout.TagFlowLayout

import org.json.JSONArray

@Route(path = "/app/label_edit")
class LabelEditActivity : BaseActivity<LabelPresenter, LabelContract.LabelView>(), LabelContract.LabelView {


    /**
     * Both lists stay null until restoreSelectedLabels or showLabels assigns them. The adapters
     * wrap these same list objects, so the click listeners edit them in place and then rebuild.
     */
    private var unselectedLabels: ArrayList<Label>? = null
    private var selectedLabels: ArrayList<Label>? = null
    private lateinit var toolbar: Toolbar
    /**
     * Baseline that updateCommitButton compares against. addAll copies the elements into this
     * separate list, so removing items from selectedLabels does not change it.
     */
    private val savedLabels = ArrayList<Label>()
    private var selectedAdapter: TagAdapter<Label>? = null
    private var unselectedAdapter: TagAdapter<Label>? = null

    /**
     * toolbar is lateinit, so this must run after initView has assigned it, otherwise the access
     * throws UninitializedPropertyAccessException.
     */
    override fun initListener() {
        ToolbarHelper(toolbar).setTitle(getString(R.string.labbel_title))
                .setListener(this)
                .reset()
        setSupportActionBar(toolbar)
    }

    override fun createPresenter(): LabelPresenter? {
        return newPresenter()
    }

    protected fun newPresenter(): LabelPresenter {
        return LabelPresenter()
    }

    override val layoutId: Int
        get() = R.layout.activity_label_edit

    override fun initView() {
        toolbar = findViewById(R.id.toolbar)
        PrefsUtil.putValue(this, "user_open_label", true)
        StatEx.report("user_label_page")
        // Shows the cached selection before the server responds; showLabels later overwrites
        // selectedLabels.
        restoreSelectedLabels()
        findViewById<TagFlowLayout>(R.id.flowLabelSelected).setOnTagClickListener(TagFlowLayout.OnTagClickListener { view, position, parent ->
            val label = selectedLabels?.removeAt(position)
            if (label != null) {
                unselectedLabels?.add(0, label)
            }
            // New adapters are built over the edited lists rather than notifying the old ones.
            setupAdapters()
            // true makes an empty selection raise the toast.
            updateCommitButton(true)
            true
        })
        findViewById<TagFlowLayout>(R.id.flowLabelUnselected).setOnTagClickListener(TagFlowLayout.OnTagClickListener { view, position, parent ->
            val label = unselectedLabels?.removeAt(position)
            if (label != null) {
                selectedLabels?.add(0, label)

            }
            setupAdapters()

            updateCommitButton(true)
            true
        })

        findViewById<TextView>(R.id.tvLabelCommit).setOnClickListener {
            saveLabels()
        }
    }

    override fun showLoading() {
        // The null checks let this run on layouts that lack these views; llRoot is hidden while
        // the progress bar shows.
        if (findViewById<LinearLayout>(R.id.llRoot) != null) {
            val rootView = findViewById<LinearLayout>(R.id.llRoot)
            rootView.visibility = View.GONE
            val scrollView = findViewById<NestedScrollView>(R.id.scrollView)
            scrollView.visibility = View.VISIBLE
        }

        if (findViewById<ProgressBar>(R.id.labelLoadingView) != null) {
            val progressView = findViewById<ProgressBar>(R.id.labelLoadingView)
            progressView.visibility = View.VISIBLE
        }
    }

    override fun hideLoading() {
        if (findViewById<LinearLayout>(R.id.llRoot) != null) {
            val rootView = findViewById<LinearLayout>(R.id.llRoot)
            rootView.visibility = View.VISIBLE
        }

        if (findViewById<ProgressBar>(R.id.labelLoadingView) != null) {
            val progressView = findViewById<ProgressBar>(R.id.labelLoadingView)
            progressView.visibility = View.GONE
        }
    }

    fun goBack() {
        onBackPressed()
    }

    fun onLoadComplete() {
        hideLoading()
    }

    /**
     * code and message are not used; the scroll content is swapped for the no-data view.
     */
    override fun showError(code: Int, message: String) {
        val noDataView = findViewById<LinearLayout>(R.id.llNoData)
        if (noDataView != null) {
            noDataView.visibility = View.VISIBLE
        }
        val rootView = findViewById<NestedScrollView>(R.id.scrollView)
        if (rootView != null) {
            rootView.visibility = View.GONE
        }
    }

    /**
     * 显示过程
     */
    override fun initData() {
        showLoading()
        // If presenter is null, no load starts and the loading state stays on screen.
        presenter?.loadLabels(this)
    }

    override fun showLabels(labelResult: LabelResultBean) {
        unselectedLabels = labelResult.allList
        selectedLabels = labelResult.chooseList
        savedLabels.addAll(labelResult.chooseList)
        setupAdapters()
        // false keeps the toast from appearing on first load when nothing is chosen.
        updateCommitButton(false)
    }

    override fun onUpdateSuccess() {
        PrefsUtil.putValue(this, "user_label_changed", true)//刷新label
        savedLabels.clear()//先清空
        // Assumes showLabels or restoreSelectedLabels has set selectedLabels; !! throws otherwise.
        savedLabels.addAll(selectedLabels!!)
        updateCommitButton(true)

        finish()
    }

    /**
     * Only an empty selection hides the button; otherwise it is only ever set to VISIBLE. With
     * saved [A,B], selected [B,A] leaves it unchanged, while selected [A,C] shows it because B is
     * missing.
     */
    private fun updateCommitButton(showToast: Boolean) {
        val labelSize = selectedLabels?.size ?: 0
        if (labelSize == 0) {
            if (showToast) {
                Toast.makeText(this, getString(R.string.txt_no_label_selected_toast), Toast.LENGTH_LONG).show()
            }
            findViewById<TextView>(R.id.tvLabelCommit).visibility = View.GONE
        } else {
            val previousLabelSize = savedLabels.size
            if (previousLabelSize != labelSize) {//数量不一样
                findViewById<TextView>(R.id.tvLabelCommit).visibility = View.VISIBLE
            } else {
                for (i in 0 until previousLabelSize) {
                    val labelExist = savedLabels[i]
                    // The match relies on Label's equality, and order is ignored.
                    if (!selectedLabels!!.contains(labelExist)) {
                        findViewById<TextView>(R.id.tvLabelCommit).visibility = View.VISIBLE
                        return
                    }
                }
            }
        }
    }


    private fun setupAdapters() {
        selectedAdapter = object : TagAdapter<Label>(selectedLabels) {
            override fun getView(parent: FlowLayout?, position: Int, t: Label?): View {
                // Inflating with a parent but attach false gives the item layout params without
                // adding it twice. Selected tags get a rounded background built from the label's
                // color.
                val textView: TextView = LayoutInflater.from(this@LabelEditActivity)
                        .inflate(R.layout.item_label_selected,
                                findViewById<TagFlowLayout>(R.id.flowLabelSelected), false) as TextView
                textView.text = t?.tag ?: ""
                textView.background = LabelBackgrounds.createRoundedBackground(this@LabelEditActivity, t?.color)
                return textView
            }
        }

        unselectedAdapter = object : TagAdapter<Label>(unselectedLabels) {
            override fun getView(parent: FlowLayout?, position: Int, t: Label?): View {
                val textView = LayoutInflater.from(this@LabelEditActivity)
                        .inflate(R.layout.item_label_unselected,
                                findViewById<TagFlowLayout>(R.id.flowLabelSelected), false) as TextView
                // Unselected tags get text only; any styling comes from item_label_unselected.
                textView.text = t?.tag ?: ""
                return textView
            }
        }

        findViewById<TagFlowLayout>(R.id.flowLabelSelected).adapter = selectedAdapter
        findViewById<TagFlowLayout>(R.id.flowLabelUnselected).adapter = unselectedAdapter
    }

    private fun restoreSelectedLabels() {
        // The empty default means that when nothing is cached, no restore happens.
        val labelsJson = PrefsUtil.getValue(this, "user_label_json", "") as String
        if (!TextUtils.isEmpty(labelsJson)) {
            // If presenter is null, selectedLabels stays null until showLabels.
            selectedLabels = presenter?.model?.parseAllLabels(JSONArray(labelsJson))
        }
    }

    private fun saveLabels() {
        val p = presenter
        if (p != null) {
            // The toast only warns; the update is still sent with an empty selection.
            if (selectedLabels!!.isEmpty()) {
                Toast.makeText(this, getString(R.string.txt_no_label_selected_toast), Toast.LENGTH_LONG).show()
            }
            // The JSON cache is written before the request and again after it with the same value.
            // Success arrives later through onUpdateSuccess.
            PrefsUtil.putValue(this, "user_label_json", p.model.labelsToJson(selectedLabels))
            p.updateLabels(this, p.model.labelIdsToString(selectedLabels))
            PrefsUtil.putValue(this, "user_label_json", p.model.labelsToJson(selectedLabels))
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }


}
