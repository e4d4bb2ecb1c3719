/*
 * Shows and edits the user's profile as kept in preferences: avatar, nickname, signature, gender,
 * age and labels. initView binds the views and makes the activity the click listener for each edit
 * row, and initData fills them from PrefsUtil and UserPrefs. onClick then opens one dialog per
 * row, and that dialog's listener writes the new value, updates the view and sets the
 * user_info_changed flag. The avatar passes through a permission request, a gallery or camera
 * activity, a crop activity and finally ImageUploadPresenter. Along the way cameraUri and
 * photoOutputUri carry file locations between the result callbacks and across recreation.
 */
package language.chat.meet.talk.ui.my.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.obdario.common.mvp.BaseActivity
import com.obdario.common.model.Label
import com.obdario.common.provider.StatEx
import com.obdario.common.ui.PermissionHelper
import com.obdario.common.ui.PrefsUtil
import com.obdario.common.ui.ToolbarHelper
import com.obdario.common.userprefs.UserPrefs
import jp.wasabeef.glide.transformations.CropCircleTransformation
import language.chat.meet.talk.R
import language.chat.meet.talk.context.LabelBackgrounds
import language.chat.meet.talk.mvp.contract.ImageUploadContract
import language.chat.meet.talk.mvp.presenter.ImageUploadPresenter
import language.chat.meet.talk.widget.dialog.AgeEditDialog
import language.chat.meet.talk.widget.dialog.GenderEditDialog
import language.chat.meet.talk.widget.dialog.HeadEditDialog
import language.chat.meet.talk.widget.dialog.InputEditDialog
import language.chat.meet.talk.widget.flowlayout.FlowLayout
import language.chat.meet.talk.widget.flowlayout.TagAdapter
import language.chat.meet.talk.widget.flowlayout.TagFlowLayout

import org.json.JSONArray
import org.json.JSONObject

import java.io.File
import java.io.IOException

/**
 * Registered with ARouter under /app/info_edit so the router can start it by path.
 */
@Route(path = "/app/info_edit")
class InfoEditActivity : BaseActivity<ImageUploadPresenter, ImageUploadContract.ImageUploadView>(), View.OnClickListener, ImageUploadContract.ImageUploadView {

    private lateinit var toolbar: Toolbar

    /**
     * Current age text. It starts at AgeEditDialog.DEFAULT_AGE, is replaced by a non-empty stored
     * age in initData and by every age the dialog reports, and is handed back to the dialog as its
     * starting value.
     */
    private var age: String = AgeEditDialog.DEFAULT_AGE
    /**
     * Created in initView and used only by the two avatar permission requests.
     */
    private lateinit var mPermissionWrapper: PermissionHelper
    /**
     * Where the camera writes its photo. It is set in openCamera and read when REQUEST_CAMERA
     * returns, so it is also kept in the saved state.
     */
    private var cameraUri: Uri? = null
    /**
     * Crop target, set in cropImage and read when REQUEST_CROP returns. While it is null, the crop
     * branch shows the not-found toast.
     */
    private var photoOutputUri: Uri? = null

    private lateinit var layoutInflater: LayoutInflater

    override val layoutId: Int
        get() = R.layout.activity_info_edit

    override fun createPresenter(): ImageUploadPresenter? {
        return ImageUploadPresenter()
    }

    /**
     * toolbar is lateinit and is assigned in initView, so this must run after initView or the
     * access throws.
     */
    override fun initListener() {
        ToolbarHelper(toolbar)
                .setTitle(getString(R.string.edit_title))
                .setListener(this)
                .reset()
        setSupportActionBar(toolbar)
    }

    override fun initView() {
        toolbar = findViewById(R.id.toolbar)
        // Reports a page view each time initView runs.
        StatEx.report("user_edit_info_page")
        layoutInflater = LayoutInflater.from(this)
        mPermissionWrapper = PermissionHelper(this)

        // All six rows share the one onClick below, which picks the action by view id.
        findViewById<RelativeLayout>(R.id.rlEditHead).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.rlEditName).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.rlEditSign).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlEditGender).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlEditAge).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llMyLabel).setOnClickListener(this)
    }

    override fun initData() {
        // Labels are built first. Each field below reads one preference key with an empty-string
        // default, so a missing value shows blank text.
        updateLabels()

        findViewById<TextView>(R.id.tvEditName).text = PrefsUtil.getValue(
                this, "user_name", "") as String
        // The stored avatar path or URL is loaded as a circle. The placeholder shows while loading
        // and on error.
        Glide.with(this)
                .load(UserPrefs.getUserPic(this))
                .placeholder(R.mipmap.user_head_holder)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.mipmap.user_head_holder)
                .bitmapTransform(CropCircleTransformation(this))
                .into(findViewById<ImageView>(R.id.ivEditHead))

        // Gender is stored as "1" for male and "2" for female, the same codes the gender dialog
        // writes. Any other value, including empty, leaves the image as laid out.
        val gender = PrefsUtil.getValue(this, "user_gender", "") as String
        when (gender) {
            "1" -> findViewById<ImageView>(R.id.ivEditGender).setImageResource(R.mipmap.ic_male)
            "2" -> findViewById<ImageView>(R.id.ivEditGender).setImageResource(R.mipmap.ic_female)
        }

        // A non-empty stored age also seeds the age field, so the age dialog opens on it. An empty
        // one keeps DEFAULT_AGE.
        val age = UserPrefs.getUserAge(this)
        if (!TextUtils.isEmpty(age)) {
            this.age = age
            findViewById<TextView>(R.id.tvEditAge).text = this.age
        }

        findViewById<TextView>(R.id.tvEditAge).text = PrefsUtil.getValue(this, "user_age", "") as String
        findViewById<TextView>(R.id.tvEditAbstract).text = PrefsUtil.getValue(this, "user_abstract", "") as String
    }

    /**
     * 更新标签
     */
    private fun updateLabels() {
        // The point on the label row shows only when the label page was never opened and no label
        // JSON is stored. For example, false and "" show it, while false and "[]" hide it.
        val isOpenLabel = PrefsUtil.getValue(this, "user_open_label", false) as Boolean
        val labelJson = PrefsUtil.getValue(this, "user_label_json", "") as String

        if (!isOpenLabel && TextUtils.isEmpty(labelJson)) {
            findViewById<ImageView>(R.id.ivMyLabelPoint).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.ivMyLabelPoint).visibility = View.GONE
        }

        // An empty string skips the list and leaves those views as laid out. A JSON array with no
        // items instead shows the recommend text and hides the flow layout.
        if (!TextUtils.isEmpty(labelJson)) {
            val jsonArray = JSONArray(labelJson)
            val labels = parseLabels(jsonArray)
            if (labels.size == 0) {
                findViewById<TextView>(R.id.tvMyLabelRecommend).visibility = View.VISIBLE
                findViewById<TagFlowLayout>(R.id.rvMylabel).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.tvMyLabelRecommend).visibility = View.GONE
                findViewById<TagFlowLayout>(R.id.rvMylabel).visibility = View.VISIBLE

                // A new adapter is set on every call, so a rebuild from onResume replaces the
                // previous tags.
                findViewById<TagFlowLayout>(R.id.rvMylabel).adapter = object : TagAdapter<Label>(labels) {
                    override fun getView(parent: FlowLayout?, position: Int, t: Label?): View {
                        // The flow layout is passed as parent only for layout params. attachToRoot
                        // is false, so the view is not added here.
                        val tv = LayoutInflater.from(this@InfoEditActivity).inflate(R.layout.item_my_stranger_label,
                                findViewById<TagFlowLayout>(R.id.rvMylabel), false) as TextView
                        // A null label gives empty text and hands a null color to the background
                        // factory.
                        tv.text = t?.tag ?: ""
                        tv.background = LabelBackgrounds.createRoundedBackground(this@InfoEditActivity, t?.color)
                        return tv
                    }
                }
            }
        }
    }

    override fun onClick(view: View?) {
        // A null view, or an id not listed, falls through with no action.
        when (view?.id) {
            R.id.rlEditHead -> {
                showHeadDialog()
            }
            R.id.rlEditName -> {
                showNicknameDialog()
            }
            R.id.rlEditSign -> {
                showSignDialog()
            }
            R.id.rlEditGender -> {
                showGenderDialog()
            }
            R.id.rlEditAge -> {
                showAgeDialog()
            }
            R.id.llMyLabel -> {
                // No result is requested. onResume rebuilds the labels when user_label_changed is
                // set.
                startActivity(Intent(this, LabelEditActivity::class.java))
            }
        }
    }

    private fun uploadAvatar(path: String) {
        // With a null presenter the safe call does nothing. An upload result comes back through
        // showImageUrl.
        presenter?.uploadImage(this, path)
    }

    /**
     * Only the stored value changes; the avatar ImageView keeps showing the cropped local image.
     */
    override fun showImageUrl(urlPath: String) {
        UserPrefs.setUserPic(this, urlPath)
    }

    private fun showNicknameDialog() {
        InputEditDialog.newInstance(getString(R.string.edit_nickname), getString(R.string.txt_btn_save), getString(R.string.edit_cancel))
                .setListener(object : InputEditDialog.InputListener {
                    override fun onOk(title: String?) {
                        // TextUtils.isEmpty covers both null and "", which is what lets title!!
                        // below hold. Empty input is ignored, so a nickname cannot be cleared
                        // here.
                        if (!TextUtils.isEmpty(title)) {
                            findViewById<TextView>(R.id.tvEditName).text = title
                            UserPrefs.setUserName(this@InfoEditActivity, title!!)
                            PrefsUtil.putValue(this@InfoEditActivity, "user_info_changed", true)
                        }
                    }

                    // Cancel writes nothing and keeps the old nickname.
                    override fun onCancel(title: String?) {

                    }

                })
                .show(fragmentManager, "edit_name_dialog")
    }

    /**
     * Same flow as the nickname dialog but for the signature in tvEditAbstract, with empty input
     * ignored in the same way.
     */
    private fun showSignDialog() {
        InputEditDialog.newInstance(getString(R.string.edit_abstract), getString(R.string.txt_btn_save), getString(R.string.edit_cancel))
                .setListener(object : InputEditDialog.InputListener {
                    override fun onOk(title: String?) {
                        if (!TextUtils.isEmpty(title)) {
                            findViewById<TextView>(R.id.tvEditAbstract).text = title
                            UserPrefs.setUserAbstract(this@InfoEditActivity, title!!)
                            PrefsUtil.putValue(this@InfoEditActivity, "user_info_changed", true)
                        }
                    }

                    override fun onCancel(title: String?) {

                    }
                })
                .show(fragmentManager, "edit_sign_dialog")
    }

    private fun showAgeDialog() {
        // The dialog opens on the current age field, so reopening it starts from the last chosen
        // value.
        AgeEditDialog.newInstance(age)
                .setListener(object : AgeEditDialog.AgeListener {
                    // Every scroll step is saved at once, so the age is already stored even if the
                    // dialog is then cancelled, and onCancel has nothing to undo.
                    override fun onScroll(age: String) {
                        setAge(age)
                    }

                    override fun onOk(age: String?) {
                        // The parameter is nullable, so the !! throws if the dialog passes null.
                        setAge(age!!)
                    }

                    override fun onCancel() {

                    }
                })
                .show(fragmentManager, "edit_age_dialog")
    }

    /**
     * The field and text always change. Only a non-empty age is written to UserPrefs and flags the
     * info as changed; an empty string just blanks the view.
     */
    private fun setAge(age: String) {
        this.age = age
        findViewById<TextView>(R.id.tvEditAge).text = age
        if (!TextUtils.isEmpty(age)) {
            UserPrefs.setUserAge(this, this.age)
            PrefsUtil.putValue(this, "user_info_changed", true)
        }
    }

    /**
     * Each choice writes its gender code, flags the change and swaps the icon. The safe call skips
     * the icon if the view is not found.
     */
    private fun showGenderDialog() {
        GenderEditDialog.newInstance()
                .setListener(object : GenderEditDialog.GenderListener {
                    override fun onMale() {
                        UserPrefs.setUserGender(this@InfoEditActivity, "1")
                        PrefsUtil.putValue(this@InfoEditActivity, "user_info_changed", true)
                        findViewById<ImageView>(R.id.ivEditGender)?.setImageResource(R.mipmap.ic_male)
                    }

                    override fun onFemale() {
                        UserPrefs.setUserGender(this@InfoEditActivity, "2")
                        PrefsUtil.putValue(this@InfoEditActivity, "user_info_changed", true)
                        findViewById<ImageView>(R.id.ivEditGender)?.setImageResource(R.mipmap.ic_female)
                    }
                })
                .show(fragmentManager, "gender_dialog")
    }

    /**
     * Album and camera both end in cropImage via onActivityResult; the dialog only chooses which
     * permission set is requested.
     */
    private fun showHeadDialog() {
        HeadEditDialog.newInstance()
                .setListener(object : HeadEditDialog.HeadListener {
                    override fun onAlbum() {
                        requestGalleryPermission()
                    }

                    override fun onCamera() {
                        requestCameraPermission()
                    }
                })
                .show(fragmentManager, "edit_head_dialog")
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE is requested here. The gallery opens from onAllGranted, while
     * refusal or denial does nothing further.
     */
    private fun requestGalleryPermission() {
        mPermissionWrapper.requestPermissions(PermissionHelper.P(
                getString(R.string.toast_request_sdcard),
                getString(R.string.permission_sdcard_require_title),
                getString(R.string.permission_sdcard_require_describe),
                object : PermissionHelper.PermissionListener {
                    override fun onAllGranted() {
                        openGallery()
                    }

                    override fun onPermissionRefused(permissionName: String) {

                    }

                    override fun onPermissionDenied(permissionName: String) {

                    }
                }
        ), Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun requestCameraPermission() {
        // The camera path asks for storage as well as CAMERA, and openCamera runs only from
        // onAllGranted.
        mPermissionWrapper.requestPermissions(PermissionHelper.P(
                getString(R.string.toast_request_camera),
                getString(R.string.permission_require_camera),
                getString(R.string.permission_camera_require_describe),
                object : PermissionHelper.PermissionListener {
                    override fun onAllGranted() {
                        openCamera()
                    }

                    override fun onPermissionRefused(permissionName: String) {

                    }

                    override fun onPermissionDenied(permissionName: String) {

                    }
                }
        ), Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }

    private fun openGallery() {
        // ACTION_GET_CONTENT with an image type lets a picker app return a Uri, which comes back
        // as data.data under REQUEST_GALLERY.
        intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_GALLERY)
    }

    private fun openCamera() {
        // The same cache file name is used on every capture. Deleting and recreating it gives the
        // camera an empty file each time.
        val file = File(externalCacheDir, "icon_image.jpg")
        try {
            if (file.exists()) {
                file.delete()
            }
            file.createNewFile()
        } catch (e: IOException) {
        }

        cameraUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(this, "$packageName.fileProvider", file)
        } else {
            Uri.fromFile(file)
        }

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
        startActivityForResult(intent, REQUEST_CAMERA)
    }

    private fun cropImage(uri: Uri) {
        // Asks the system crop action for a square 1:1 crop scaled to 300 by 300 pixels. The read
        // grant lets the crop app open the content Uri from the camera or gallery.
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(uri, "image/*")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra("crop", "true")
        intent.putExtra("aspectX", 1)
        intent.putExtra("aspectY", 1)
        intent.putExtra("scale", true)
        intent.putExtra("outputX", 300)
        intent.putExtra("outputY", 300)
        // Each crop gets its own file name from the current time in milliseconds, and REQUEST_CROP
        // reads the path back from this field.
        photoOutputUri = Uri.parse("file:////sdcard/image_" + System.currentTimeMillis() + ".jpg")
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoOutputUri)
        startActivityForResult(intent, REQUEST_CROP)
    }

    /**
     * Both Uris live only in fields, and the activity can be destroyed while the camera or crop
     * app is in front, so they are saved here.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("camera_uri", cameraUri)
        outState.putParcelable("photo_output_uri", photoOutputUri)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        cameraUri = savedInstanceState.getParcelable("camera_uri")
        photoOutputUri = savedInstanceState.getParcelable("photo_output_uri")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed result for any request is ignored and the current avatar stays.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CAMERA -> {
                    // cameraUri is set in openCamera before the capture starts and kept in the saved
                    // state, so it is non-null here even if the activity was recreated in between.
                    cropImage(cameraUri!!)
                }
                REQUEST_GALLERY -> {
                    // data!! throws if the picker returns OK without an Intent. Otherwise its Uri
                    // goes straight to the crop step.
                    cropImage(data!!.data)
                }
                REQUEST_CROP -> {
                    // A null target and a file that was never written both end in the same
                    // not-found toast.
                    if (photoOutputUri != null) {
                        if (File(photoOutputUri!!.path).exists()) {
                            Glide.with(this)
                                    .load(photoOutputUri!!.path)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .placeholder(R.mipmap.user_head_holder)
                                    .error(R.mipmap.user_head_holder)
                                    .bitmapTransform(CropCircleTransformation(this))
                                    .into(findViewById<ImageView>(R.id.ivEditHead))
                            // The local path is stored first so the avatar shows at once.
                            // showImageUrl later replaces it with the URL returned by the
                            // upload.
                            UserPrefs.setUserPic(this, photoOutputUri!!.path)
                            // The upload uses the same local path that was just shown and stored.
                            uploadAvatar(photoOutputUri!!.path)
                        } else {
                            Toast.makeText(this, getString(R.string.not_find_photo), Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.not_find_photo), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Builds labels in array order. A missing id becomes 0 and a missing tag or color becomes an
     * empty string through optInt and optString, while an item that is not a JSONObject throws
     * ClassCastException.
     */
    fun parseLabels(labels: JSONArray): ArrayList<Label> {
        val labelList: ArrayList<Label> = arrayListOf()
        for (i in 0 until labels.length()) {
            val labelObject = labels.get(i) as JSONObject
            labelList.add(Label(labelObject.optInt("id"), labelObject.optString("tag"), labelObject.optString("color")))
        }

        return labelList
    }

    override fun onResume() {
        super.onResume()
        // Labels are re-read on resume only when the label page has set this flag. Otherwise the
        // list built in initData stays.
        if (PrefsUtil.getValue(this, "user_label_changed", false) as Boolean) {
            updateLabels()
        }
    }

    companion object {
        /**
         * Request codes told apart in onActivityResult. They only need to differ from each other.
         */
        private const val REQUEST_CAMERA = 1
        private const val REQUEST_CROP = 2
        private const val REQUEST_GALLERY = 4
    }
}
