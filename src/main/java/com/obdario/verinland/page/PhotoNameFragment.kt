/*
 * Collects a display name and a circular avatar on one page of FillInUserInfoActivity's fill-in
 * flow. The name field's text watcher turns the continue button and clear icon on or off. Tapping
 * the avatar opens a choice dialog whose camera or album branch asks PermissionHelper for
 * permissions and then launches an outside activity. onActivityResult passes that image to a
 * system crop activity, then shows the crop's result through Glide, stores it in UserPrefs and
 * uploads it. cameraUri and photoOutputUri carry state across these activity round trips and go
 * into the saved instance state; continue saves the name and moves on only when the form checks
 * pass.
 */
package com.obdario.verinland.page

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.provider.StatEx
import com.obdario.common.ui.PermissionHelper
import com.obdario.common.userprefs.UserPrefs
import com.obdario.common.weiget.BackEventDetectEditText
import com.obdario.verinland.R
import jp.wasabeef.glide.transformations.CropCircleTransformation

import java.io.File
import java.io.IOException
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONObject

/**
 * The fragment is its own TextWatcher and click listener, so every click on the page's views is
 * handled in onClick by view id.
 */
class PhotoNameFragment : Fragment(), TextWatcher, View.OnClickListener {
    companion object {
        fun newInstance(): PhotoNameFragment {
            return PhotoNameFragment()
        }
    }

    /**
     * Set in onCreateView; every view lookup goes through it, so code that touches views must run
     * only after the view has been created.
     */
    private lateinit var root: View
    /**
     * Created in onAttach only when the context is an Activity; while it is null, permission
     * requests are skipped by the safe call and nothing opens.
     */
    private var permissionHelper: PermissionHelper? = null
    /**
     * URI the camera writes its full-size photo to; it is read back when request code 1 returns.
     */
    private var cameraUri: Uri? = null
    /**
     * File URI the crop activity is told to write to; it is set as soon as a crop starts, even if
     * that crop is later cancelled, which is why isHeadMissing also checks that the file exists.
     */
    private var photoOutputUri: Uri? = null
    /**
     * Cleared while the camera or album is open and set again in onActivityResult; while it is
     * false, the back label ignores taps.
     */
    private var canBack = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_photo_name, container, false)
        // Restoring both URIs lets a result that arrives after the fragment was recreated still
        // find the camera file and the cropped file.
        cameraUri = savedInstanceState?.getParcelable("camera_uri")
        photoOutputUri = savedInstanceState?.getParcelable("photo_output_uri")
        // The host must be FillInUserInfoActivity; any other host makes this cast throw
        // ClassCastException.
        val activity = activity as FillInUserInfoActivity
        activity.setupKeyboardScroll(root.findViewById<ScrollView>(R.id.fillinRoot), root.findViewById<LinearLayout>(R.id.photoNameContainer))
        root.findViewById<BackEventDetectEditText>(R.id.edtName).addTextChangedListener(this)
        root.findViewById<ImageView>(R.id.imgHeader).setOnClickListener(this)
        root.findViewById<TextView>(R.id.tvBack).setOnClickListener(this)
        return root
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is Activity) {
            // After super.onAttach the host activity is set, so activity!! holds here.
            permissionHelper = PermissionHelper(activity!!)
        }
    }

    /**
     * Disabling also removes the click listeners, so a greyed continue button or hidden clear icon
     * ignores taps instead of only looking inactive.
     */
    private fun setGoOnEnabled(enabled: Boolean) {
        if (enabled) {
            root.findViewById<TextView>(R.id.tvGoOn).setOnClickListener(this)
            root.findViewById<TextView>(R.id.tvGoOn).setBackgroundResource(R.drawable.phone_login_btn_select_bg)
            root.findViewById<TextView>(R.id.tvGoOn).setTextColor(ContextCompat.getColor(activity!!, R.color.white))
            root.findViewById<ImageView>(R.id.imgDeleteName).visibility = View.VISIBLE
            root.findViewById<ImageView>(R.id.imgDeleteName).setOnClickListener(this)
        } else {
            root.findViewById<TextView>(R.id.tvGoOn).setOnClickListener(null)
            root.findViewById<TextView>(R.id.tvGoOn).setBackgroundResource(R.drawable.phone_login_btn_normal_bg)
            root.findViewById<TextView>(R.id.tvGoOn).setTextColor(ContextCompat.getColor(activity!!, R.color.txt_color_gray))
            root.findViewById<ImageView>(R.id.imgDeleteName).visibility = View.INVISIBLE
            root.findViewById<ImageView>(R.id.imgDeleteName).setOnClickListener(null)
        }
    }

    /**
     * Runs after each edit: an empty field, such as after the clear icon sets "", disables
     * continue, while any character, even a space, enables it. Names made only of spaces are
     * caught later by isNameEmpty.
     */
    override fun afterTextChanged(s: Editable?) {
        if (s != null) {
            if (s.isEmpty()) {
                setGoOnEnabled(false)
            } else {
                setGoOnEnabled(true)
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun onClick(v: View?) {
        // A null view throws here; ids not listed below do nothing.
        when (v!!.id) {
            R.id.imgHeader -> {
                // Each choice only starts a permission request; the camera or album opens from
                // that request's onAllGranted callback.
                PhotoNameSelectDialog.newInstance().setListener(object : PhotoNameSelectDialog.PhotoNameSelectListener {
                    override fun onCameraSelected() {
                        requestCameraPermission()
                    }

                    override fun onAlbumSelected() {
                        requestSdcardPermission()
                    }

                }).show(fragmentManager, "upload_head_dialog")
            }
            R.id.tvGoOn -> {
                // The name is saved untrimmed, then the activity is asked for page 1.
                if (isFormValid()) {
                    val activity = activity as FillInUserInfoActivity
                    activity.saveField("name", root.findViewById<BackEventDetectEditText>(R.id.edtName).text.toString())
                    activity.setPage(1)
                }
            }
            R.id.tvBack -> {
                if (canBack) {
                    (activity as FillInUserInfoActivity).onBackPressed()
                }
            }
            R.id.imgDeleteName -> {
                root.findViewById<BackEventDetectEditText>(R.id.edtName).setText("")
            }
        }
    }

    /**
     * This report and the one in onResume both record the page: this one covers becoming visible
     * in a pager, onResume covers returning to a page that is already visible.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            StatEx.report("page_photo_name")
        }
    }

    override fun onResume() {
        super.onResume()
        if (userVisibleHint) {
            StatEx.report("page_photo_name")
        }
    }

    private fun requestSdcardPermission() {
        val toast = getString(R.string.toast_request_sdcard)
        val title = getString(R.string.permission_sdcard_require_title)
        val describe = getString(R.string.permission_sdcard_require_describe)
        val permissionListener = object : PermissionHelper.PermissionListener {
            override fun onPermissionRefused(permissionName: String) {
            }

            override fun onPermissionDenied(permissionName: String) {
            }

            override fun onAllGranted() {
                openAlbum()
            }
        }
        val permissionRequest = PermissionHelper.P(toast, title, describe, permissionListener)
        // The album needs only the storage permission; refusal or denial leaves the page unchanged
        // because both callbacks are empty.
        permissionHelper?.requestPermissions(permissionRequest, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun requestCameraPermission() {
        val toast = getString(R.string.toast_request_camera)
        val title = getString(R.string.permission_require_camera)
        val describe = getString(R.string.permission_camera_require_describe)
        val permissionListener = object : PermissionHelper.PermissionListener {
            override fun onPermissionRefused(permissionName: String) {
            }

            override fun onPermissionDenied(permissionName: String) {
            }

            override fun onAllGranted() {
                openCamera()
            }
        }
        val permissionRequest = PermissionHelper.P(toast, title, describe, permissionListener)
        // The camera needs the storage and camera permissions together; openCamera runs only when
        // all of them are granted.
        permissionHelper?.requestPermissions(permissionRequest, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }

    private fun openAlbum() {
        // The ACTION_GET_CONTENT intent is set as the activity's own intent and then launched with
        // request code 4.
        activity!!.intent = Intent(Intent.ACTION_GET_CONTENT)
        activity!!.intent.type = "image/*"
        launchForResult(activity!!.intent, 4)
    }

    private fun openCamera() {
        // A fixed file name in the external cache directory means each capture replaces the
        // previous file; an IOException while recreating it is ignored.
        val outputDir = activity!!.externalCacheDir
        val outputImage = File(outputDir, "icon_image.jpg")
        try {
            if (outputImage.exists()) {
                outputImage.delete()
            }
            outputImage.createNewFile()
        } catch (e: IOException) {
        }

        cameraUri = if (Build.VERSION.SDK_INT >= 24) {
            FileProvider.getUriForFile(activity!!, "${activity!!.packageName}.fileProvider", outputImage)
        } else {
            Uri.fromFile(outputImage)
        }
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
        launchForResult(cameraIntent, 1)
    }

    /**
     * Only the camera and album launches go through here, so only they block the back label; the
     * crop launch calls startActivityForResult directly.
     */
    private fun launchForResult(intent: Intent, requestCode: Int) {
        canBack = false
        startActivityForResult(intent, requestCode)
    }

    /**
     * The keys must match the ones read in onCreateView.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("camera_uri", cameraUri)
        outState.putParcelable("photo_output_uri", photoOutputUri)
    }

    /**
     * Request codes are 1 for the camera, 4 for the album and 2 for the crop. canBack is restored
     * for every result, cancelled ones included, but only RESULT_OK results are acted on.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        canBack = true
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1 -> {
                    // The camera returns no data Intent when EXTRA_OUTPUT is set, so the URI saved
                    // in openCamera, and kept in the saved state if the fragment was recreated
                    // while the camera was open, is the crop source.
                    cropImage(cameraUri!!)
                }
                4 -> {
                    // The picked image's URI comes from the result intent and becomes the crop
                    // source.
                    cropImage(data!!.data)
                }
                2 -> {
                    val outputUri = photoOutputUri
                    // A crop that returns OK but wrote no file reaches the toast branch instead of
                    // the preview.
                    if (outputUri != null && File(outputUri.path).exists()) {

                        // Loads the local file, crops it to a circle and shows it in the header;
                        // the placeholder and error image are the same drawable.
                        Glide.with(this)
                                .load(outputUri.path)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.drawable.select_user_head_holder)
                                .error(R.drawable.select_user_head_holder)
                                .bitmapTransform(CropCircleTransformation(activity!!))
                                .into(root.findViewById<ImageView>(R.id.imgHeader))

                        // The local path is stored before the upload, and a successful upload
                        // replaces it with the server URL.
                        UserPrefs.setUserPic(activity!!, outputUri.path)
                        uploadAvatar(outputUri.path)
                    } else {
                        Toast.makeText(activity!!, getString(R.string.not_find_photo), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun cropImage(uri: Uri) {
        // Asks the crop action for a 1:1 area scaled to 300 by 300 pixels, with read access
        // granted on the source URI.
        val cropIntent = Intent("com.android.camera.action.CROP")
        cropIntent.setDataAndType(uri, "image/*")
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        cropIntent.putExtra("crop", "true")
        cropIntent.putExtra("aspectX", 1)
        cropIntent.putExtra("aspectY", 1)
        cropIntent.putExtra("scale", true)
        cropIntent.putExtra("outputX", 300)
        cropIntent.putExtra("outputY", 300)
        // Each crop gets a new name, image_ followed by the current milliseconds, so crops never
        // overwrite each other; photoOutputUri is replaced before the crop's outcome is known.
        photoOutputUri = Uri.parse("file:////sdcard/image_${System.currentTimeMillis()}.jpg")
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoOutputUri)
        startActivityForResult(cropIntent, 2)
    }

    private fun uploadAvatar(path: String) {
        // The page's activity, kept for a reply that arrives after this fragment has detached.
        val pageActivity = activity as FillInUserInfoActivity
        ApiClient.uploadAvatar(pageActivity, path, object : ApiCallback() {
            override fun onSuccess(code: Int, headers: Array<out ApiHeader>?, response: JSONObject?) {
                response?.let {
                    // A missing data object or url gives an empty string, which is ignored below.
                    val imageUrl = response.optJSONObject("data")?.optString("url") ?: ""
                    if (!TextUtils.isEmpty(imageUrl)) {
                        UserPrefs.setUserPic(pageActivity, imageUrl)
                        pageActivity.saveField("photo", imageUrl)
                    }
                }
            }

            // On failure nothing changes, so UserPrefs keeps the local path and no photo field is
            // saved.
            override fun onFailure(code: Int, headers: Array<out ApiHeader>?, responseString: String?, throwable: Throwable?) {
            }

            override fun onSuccessArray(code: Int, headers: Array<out ApiHeader>?, response: JSONArray?) {
            }
        })
    }

    /**
     * Returns true and shows a toast when no crop has been started or its output file is absent.
     */
    private fun isHeadMissing(): Boolean {
        val header: Uri? = photoOutputUri
        if (header == null) {
            Toast.makeText(activity!!, getString(R.string.txt_select_user_head), Toast.LENGTH_SHORT).show()
            return true
        } else {
            // A crop that was cancelled or failed wrote no file, and a parsed file URI may have an
            // empty path; both are treated the same as no photo.
            if (!File(header.path).exists()) {
                Toast.makeText(activity!!, getString(R.string.txt_select_user_head), Toast.LENGTH_SHORT).show()
                return true
            }
        }
        return false
    }

    /**
     * The text is trimmed before the check, so "   " counts as empty.
     */
    private fun isNameEmpty(): Boolean {
        if (TextUtils.isEmpty(root.findViewById<BackEventDetectEditText>(R.id.edtName).text.trim().toString())) {
            Toast.makeText(activity!!, getString(R.string.txt_name_can_not_null), Toast.LENGTH_SHORT).show()
            return true
        }
        return false
    }

    /**
     * find() rejects a name with any listed ASCII or full-width punctuation mark anywhere in it;
     * letters, digits, spaces, hyphens and underscores pass, so "Anna-Li" passes and "a.b" fails.
     */
    private fun hasValidNameFormat(): Boolean {
        val pattern = Pattern.compile("[`~!@#\$%^&*()+=|{}':;,\\[\\].<>/?！￥…（）—【】‘；：”“’。，、？．＜＞／｜＠＃＄％＾＆＊]")
        val match = pattern.matcher(root.findViewById<BackEventDetectEditText>(R.id.edtName).text.toString()).find()
        if (match) {
            Toast.makeText(activity!!, getString(R.string.txt_name_format_error), Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    private fun isFormValid(): Boolean {
        // The checks short-circuit in the order name, format, photo, so at most one toast appears
        // per tap; an empty name with no photo shows only the empty-name toast.
        return !isNameEmpty() && hasValidNameFormat() && !isHeadMissing()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
