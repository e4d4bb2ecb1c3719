/*
 * Shows one image full screen. A caller uses start to put an image URI string into the intent, and
 * initView reads it back under the same key. It hands the URI to Glide to load into the layout's
 * image view, and closes the screen when that view reports a close click. No presenter is created,
 * so all the work happens in initView.
 */
package language.chat.meet.talk.ui.chat.activity

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.obdario.common.mvp.BaseActivity
import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView
import language.chat.meet.talk.R
import language.chat.meet.talk.widget.ScaleImageView

@Route(path = "/app/big_image")
class BigImageActivity : BaseActivity<BasePresenter<in MvpView>, MvpView>() {

    override fun createPresenter(): BasePresenter<in MvpView>? = null

    override val layoutId: Int
        get() = R.layout.activity_full_image

    override fun initData() {
    }

    override fun initListener() {

    }

    override fun initView() {
        // The layout must supply a ScaleImageView under this id, or the cast below throws
        // ClassCastException.
        val image = findViewById<ImageView>(R.id.iv_big_image)
        val imageUri = intent.getStringExtra(ARG_IMAGE_URI)
        // dontAnimate skips Glide's transition, so the image appears at once. A missing extra
        // passes null to Glide as is.
        Glide.with(this).load(imageUri).dontAnimate().into(image)
        (image as ScaleImageView).setClickCloseListener(object : ScaleImageView.ClickCloseListener {
            override fun onClickClose() {
                finish()
            }
        })
    }

    companion object {

        private const val ARG_IMAGE_URI = "ARG_IMAGE_URI"

        /**
         * Preferred entry point; it places the URI under the same key that initView reads.
         */
        fun start(act: Activity, imageUri: String) {
            val intent = Intent(act, BigImageActivity::class.java)
            intent.putExtra(ARG_IMAGE_URI, imageUri)
            act.startActivity(intent)
        }
    }
}
