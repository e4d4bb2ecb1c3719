/*
 * Plays a Lottie matching animation while a match request runs, then hands the result to
 * MeetResultActivity. onCreate calls loadMatchData before initViews. The first fills assetStreams
 * with image streams, taken from bundled assets and from the user's picture files in the MeetData
 * extra, and starts the request. The second loads the animation, whose image delegate decodes
 * those streams by asset file name and rescales some of them through mBitmapSizes. The request
 * callback and the animation-end listener share meetResult and animationEnded, so whichever of the
 * two finishes last opens the result screen.
 */
package language.chat.meet.talk.ui.meet

import android.animation.Animator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Toast
import com.airbnb.lottie.ImageAssetDelegate
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieImageAsset
import com.airbnb.lottie.OnCompositionLoadedListener
import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.provider.StatEx
import com.obdario.common.systembar.StatusBarHelper
import com.obdario.common.ui.ToolbarHelper
import com.obdario.common.userprefs.UserPrefs
import kotlinx.android.synthetic.main.layout_meet_loading.*
import language.chat.meet.talk.R
import language.chat.meet.talk.constant.GenderValues
import language.chat.meet.talk.profile.MeetData
import language.chat.meet.talk.profile.MeetResultModel
import language.chat.meet.talk.context.BitmapDecorator
import org.json.JSONArray
import org.json.JSONObject
import java.io.FileInputStream
import java.io.InputStream

class MeetLoadingActivity : FragmentActivity(), View.OnClickListener {
    /**
     * Tick counter for the hint runnable; it only grows and is taken modulo 3 when read.
     */
    private var matchIndex = 0
    private var meetResult: MeetResultModel? = null
    /**
     * Set by onAnimationEnd and read by the request callback, so a reply that arrives after the
     * animation has stopped still moves on to the result screen.
     */
    private var animationEnded = false
    private var requestType = GenderValues.defaultGender()
    /**
     * Keys are the image file names that the animation asks for, img_0.png to img_10.png. The
     * streams are opened in loadMatchData and read by fetchBitmap.
     */
    private var assetStreams: HashMap<String, InputStream> = HashMap()
    /**
     * Target sizes passed to bitmapDecorator.transform. Only img_2 to img_9 have an entry, so
     * every other image is returned at its decoded size.
     */
    private lateinit var mBitmapSizes: HashMap<String, Int>
    private lateinit var bitmapDecorator: BitmapDecorator
    private var startModel: MeetData? = null
    private lateinit var statusToolbar: ToolbarHelper
    private lateinit var toolbar: Toolbar
    /**
     * Assigned in startMatchTextAnim during onCreate; finish reads it to remove the pending post,
     * so it must be set before any finish call.
     */
    private lateinit var matchTextAnim: Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarHelper.with(this).setDarkFont(true, 0.2f).init()
        setContentView(R.layout.layout_meet_loading)
        // The order matters: initViews reads startModel, and the animation's image delegate needs
        // assetStreams, both of which are filled here.
        loadMatchData()
        initViews()
    }

    // Cycles the hint text through the meet_matching0..2 strings every 500 ms
    private fun startMatchTextAnim() {
        matchTextAnim = Runnable {
            val index = matchIndex % 3
            // For example, matchIndex 4 gives index 1 and the string meet_matching1. If a name has
            // no string resource, getIdentifier returns 0, the runnable stops re-posting itself
            // and the cycle ends.
            val resId = resources.getIdentifier("meet_matching" + index.toString(), "string", packageName)
            if (resId != 0) {
                tvMatchHint.text = getString(resId)
                tvMatchHint.postDelayed(matchTextAnim, 500)
            }
            matchIndex++
        }
        tvMatchHint.postDelayed(matchTextAnim, 500)
    }

    override fun onResume() {
        super.onResume()
        StatEx.report("page_meet_loading")
    }

    private fun loadMatchData() {
        startMatchTextAnim()
        bitmapDecorator = BitmapDecorator(this, 1, resources.getColor(R.color.white))
        mBitmapSizes = HashMap()
        mBitmapSizes.put("img_2.png", 100)
        mBitmapSizes.put("img_3.png", 125)
        mBitmapSizes.put("img_4.png", 140)
        mBitmapSizes.put("img_5.png", 120)
        mBitmapSizes.put("img_6.png", 100)
        mBitmapSizes.put("img_7.png", 125)
        mBitmapSizes.put("img_8.png", 140)
        mBitmapSizes.put("img_9.png", 120)
        // If the extra is absent, the current default gender value is kept as the request type.
        requestType = intent.getIntExtra(MeetActivity.meetGenderKey, requestType)
        // The cast throws if the extra is missing, so whoever starts this screen must put a
        // MeetData under imagesKey.
        startModel = intent.getSerializableExtra(MeetActivity.imagesKey) as MeetData
        // Slot img_0 always gets the bundled img_male_0.png, and slot img_1 gets the bundled
        // img_1.png.
        assetStreams.put("img_0.png", assets.open("img_male_0.png"))
        assetStreams.put("img_1.png", assets.open("img_1.png"))
        // Fills the eight slots img_2..img_9 by cycling through the user images; with 3 images the
        // slots get images 0,1,2,0,1,2,0,1. With no user images, every slot gets the bundled img_1.png.
        for (i in 0..7) {
            if (startModel!!.picBuffer.isEmpty()) {
                assetStreams.put("img_${i + 2}.png", assets.open("img_1.png"))
                continue
            }
            val index = i % startModel!!.picBuffer.size
            assetStreams.put("img_${i + 2}.png", FileInputStream(startModel!!.picBuffer.get(index)))
        }
        assetStreams.put("img_10.png", assets.open("img_10.png"))
        // The request runs while the animation plays; the result is read when the animation ends,
        // or, for a reply that comes later, when it arrives.
        ApiClient.getAcross(this@MeetLoadingActivity, requestType, object : ApiCallback() {
            override fun onSuccess(code: Int, headers: Array<out ApiHeader>?, response: JSONObject?) {
                val data = response!!.optJSONObject("data")
                meetResult = MeetResultModel(data)
                // The isFinishing check keeps a reply that arrives after the user has cancelled
                // from opening the result screen.
                if (animationEnded && !isFinishing) {
                    startActivity(Intent(this@MeetLoadingActivity, MeetResultActivity::class.java).putExtra(MeetActivity.meetKey, meetResult))
                    finish()
                }
            }

            override fun onSuccessArray(code: Int, headers: Array<out ApiHeader>?, response: JSONArray?) {
            }

            override fun onFailure(code: Int, headers: Array<out ApiHeader>?, response: String?, e: Throwable?) {
                // A failure with no body shows nothing. meetResult stays null, so the animation
                // end then shows the match error toast instead.
                if (response == null)
                    return
                Toast.makeText(this@MeetLoadingActivity, response, Toast.LENGTH_SHORT).show()
            }

        })
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        statusToolbar = ToolbarHelper(toolbar).setTitle("").hideRightViews()
                .setListener(object : ToolbarHelper.ToolbarListener {
                    override fun onLeftClick() {
                        finish()
                    }

                    override fun onRightClick() {
                    }
                })
        tvCancelImage.setOnClickListener(this)
        tvCancelText.setOnClickListener(this)
        tvMatchDesc.text = startModel!!.acrossMsg
        // A stored gender of "1" selects the male animation; any other value, including null,
        // selects the female one.
        val animationName = if (UserPrefs.getUserGender(this) == "1") "meet_male.json" else "meet_female.json"
        LottieComposition.Factory.fromInputStream(resources.assets.open(animationName), object : OnCompositionLoadedListener {
            override fun onCompositionLoaded(composition: LottieComposition?) {
                lottieAnimationView.setComposition(composition!!)
                lottieAnimationView.setImageAssetDelegate(object : ImageAssetDelegate {
                    override fun fetchBitmap(asset: LottieImageAsset): Bitmap? {
                        // A name with no stream in the map, or data that cannot be decoded, yields
                        // null for that image.
                        val bm = BitmapFactory.decodeStream(assetStreams[asset.fileName]) ?: return null
                        return applyBitmapSize(asset.fileName, bm)
                    }

                })
                // A repeat count of 0 plays the animation once, so onAnimationEnd fires a single
                // time and drives the hand-off.
                lottieAnimationView.setRepeatCount(0)
                lottieAnimationView.addAnimatorListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator?) {
                        // Moves to the result screen if the request has completed; otherwise the
                        // user sees an error toast, and a reply that still comes leads on.
                        animationEnded = true
                        if (meetResult != null) {
                            val intent = Intent(this@MeetLoadingActivity, MeetResultActivity::class.java)
                            intent.putExtra(MeetActivity.meetKey, meetResult)
                            startActivity(intent)
                            finish()
                        } else {
                            Toast.makeText(this@MeetLoadingActivity, R.string.match_meet_error, Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onAnimationRepeat(animation: Animator?) {

                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }
                });
                lottieAnimationView.playAnimation()
            }

        })
    }

    override fun finish() {
        // Every exit goes through this override, including the toolbar back button, the cancel
        // views and a successful hand-off, so the hint runnable never posts to a closed screen.
        tvMatchHint.removeCallbacks(matchTextAnim)
        super.finish()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tvCancelImage -> {
                // Both cancel views behave the same: they stop playback if it is running and close
                // the screen.
                if (lottieAnimationView.isAnimating)
                    lottieAnimationView.pauseAnimation()
                finish()
            }
            R.id.tvCancelText -> {
                if (lottieAnimationView.isAnimating)
                    lottieAnimationView.pauseAnimation()
                finish()
            }
        }
    }

    private fun applyBitmapSize(fileName: String, bm: Bitmap): Bitmap {
        // For example, "img_4.png" is scaled to 140. A name with no size entry returns the bitmap
        // unchanged, and a null from transform also falls back to the original.
        val size = mBitmapSizes[fileName] ?: return bm
        return bitmapDecorator.transform(bm, size) ?: bm
    }
}
