/*
 * Lets the user edit a message text and send it back. initView reads the text under EXTRA_KEY,
 * joins its segments with MessageTextUtil, shows the result both read-only and in an editable
 * field, and opens the keyboard. The commit button returns the edited text under "revise_result"
 * via setResult(RESULT_CODE) and closes the screen. An empty field is ignored, so the screen stays
 * open.
 */
package language.chat.meet.talk.ui.chat.activity

import android.content.Intent
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.obdario.common.mvp.BaseActivity
import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView
import com.obdario.common.ui.InputUtils
import com.obdario.common.ui.ToolbarHelper
import language.chat.meet.talk.R
import language.chat.meet.talk.context.MessageTextUtil

@Route(path = "/app/correction")
class CorrectionActivity : BaseActivity<BasePresenter<in MvpView>, MvpView>() {

    override fun createPresenter(): BasePresenter<in MvpView>? = null

    override val layoutId: Int
        get() = R.layout.activity_correction

    override fun initData() {
    }

    /**
     * Assigned in initView and read in initListener, so initView has to have run first.
     */
    private lateinit var toolbar: Toolbar

    override fun initListener() {
        ToolbarHelper(toolbar).setTitle(getString(R.string.cor_title)).setListener(this).reset()
        setSupportActionBar(toolbar)
    }

    override fun initView() {
        toolbar = findViewById(R.id.toolbar)
        val content = intent.getStringExtra(EXTRA_KEY)
        // A missing extra becomes an empty string, so joinSegments never receives null.
        val correctionContent = MessageTextUtil.joinSegments(content ?: "")
        findViewById<TextView>(R.id.tvCorrContent).setText(correctionContent)
        findViewById<EditText>(R.id.etCorrModify).setText(correctionContent)
        // Puts the cursor after the last character: for a 5-character text, the selection lands at
        // offset 5.
        findViewById<EditText>(R.id.etCorrModify).setSelection(correctionContent.length)
        findViewById<ImageView>(R.id.ivCorrCommit).setOnClickListener {
            val modifyContent = findViewById<EditText>(R.id.etCorrModify).text.toString()
            if (!TextUtils.isEmpty(modifyContent)) {
                val result = Intent()
                result.putExtra("revise_result", modifyContent)
                setResult(RESULT_CODE, result)
                finish()
            }
        }
        InputUtils.showKeyboard(this, findViewById<EditText>(R.id.etCorrModify))
    }

    /**
     * RESULT_CODE is the code given to setResult on commit, and EXTRA_KEY names the incoming text
     * extra.
     */
    companion object {
        val RESULT_CODE = 2
        val EXTRA_KEY = "correction_content"
        val REQUEST_CODE = 0
    }
}
