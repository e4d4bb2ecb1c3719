package language.chat.meet.talk.ui.chat.activity

import android.content.Intent
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.obdario.common.base.BaseActivity
import com.obdario.common.base.BasePresenter
import com.obdario.common.base.MvpView
import com.obdario.common.ui.KeyboardHelper
import com.obdario.common.ui.ToolbarHelper
import language.chat.meet.talk.IdRes
import language.chat.meet.talk.R
import language.chat.meet.talk.context.ContentFormatter

/**
 * Lets the user edit the given text and returns the edited text as the result.
 */
@Route(path = "/app/correction")
class CorrectionActivity : BaseActivity<BasePresenter<in MvpView>, MvpView>() {

    override val presenter: BasePresenter<MvpView>?
        get() = null

    override val layoutId: Int
        get() = R.layout.activity_correction

    override fun loadMessages() {
    }

    private lateinit var toolbar: Toolbar

    override fun onAfterInit() {
        ToolbarHelper(toolbar).setTitle(getString(R.string.cor_title)).setListener(this).reset()
        setupToolbar(toolbar)
    }

    override fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        val content = intent.getStringExtra(EXTRA_KEY)
        // The formatted text seeds both the read-only original and the editable field.
        val correcttionContent = ContentFormatter.format(content)
        findViewById<TextView>(IdRes.ViewIds.tvCorrContent).setText(correcttionContent)
        findViewById<EditText>(IdRes.ViewIds.etCorrModify).setText(correcttionContent)
        // Puts the cursor at the end so typing appends to the existing text.
        findViewById<EditText>(IdRes.ViewIds.etCorrModify).setSelection(correcttionContent.length)
        findViewById<ImageView>(IdRes.ViewIds.ivCorrCommit).setOnClickListener {
            val modifyContent = findViewById<EditText>(IdRes.ViewIds.etCorrModify).text.toString()
            // Empty input does nothing, so the activity never returns an empty revision.
            if (!TextUtils.isEmpty(modifyContent)) {
                val result = Intent()
                // Callers read the edited text back from the "revise_result" extra.
                result.putExtra("revise_result", modifyContent)
                setResult(RESULT_CODE, result)
                finish()
            }
        }
        KeyboardHelper.showKeyboard(this, findViewById<EditText>(IdRes.ViewIds.etCorrModify))
    }

    companion object {
        /**
         * Result code callers check for a submitted correction; the activity is expected to be
         * started for a result with REQUEST_CODE.
         */
        val RESULT_CODE = 2
        val EXTRA_KEY = "correction_content"
        val REQUEST_CODE = 0
    }
}
