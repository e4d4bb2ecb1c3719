/*
 * Bottom-sheet style dialog offering camera, album or cancel. A caller creates it with
 * newInstance, attaches a PhotoNameSelectListener through the chainable setListener, then shows
 * it. onStart restyles the window into a transparent, full-width panel pinned to the bottom. Each
 * click reports the choice to the listener before the dialog dismisses itself.
 */
package com.obdario.verinland.page

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obdario.verinland.R

class PhotoNameSelectDialog : DialogFragment(), View.OnClickListener {

    /**
     * Nullable, so a click with no listener set still dismisses the dialog, just without a
     * callback.
     */
    private var listener: PhotoNameSelectListener? = null

    private lateinit var photoNameRoot: View

    fun setListener(listener: PhotoNameSelectListener): PhotoNameSelectDialog {
        this.listener = listener
        return this
    }

    companion object PhotoNameSelectDialogCompanion {
        fun newInstance() = PhotoNameSelectDialog()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        photoNameRoot = inflater.inflate(R.layout.fragment_photo_name_select_dialog, container, false)
        photoNameRoot.findViewById<TextView>(R.id.tvCamera).setOnClickListener(this)
        photoNameRoot.findViewById<TextView>(R.id.tvAbulm).setOnClickListener(this)
        photoNameRoot.findViewById<TextView>(R.id.tvCancleSelect).setOnClickListener(this)
        return photoNameRoot
    }


    /**
     * Runs once the dialog exists, so its window can be restyled here; on API 26 (O) and up the
     * light navigation bar flag is added to the existing flags.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog?.window != null) {
            val window = dialog.window
            val decorView = window.decorView
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            } else {
                decorView.setSystemUiVisibility(decorView.systemUiVisibility)
            }
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window.setGravity(Gravity.BOTTOM)
        }
    }


    /**
     * Every click, including cancel or any other view, ends in dismissAllowingStateLoss, which
     * avoids the exception a plain dismiss raises after state has been saved.
     */
    override fun onClick(v: View?) {
        val resId = v?.id
        if (resId == R.id.tvCamera) {
            listener?.onCameraSelected()
        } else if (resId == R.id.tvAbulm){
            listener?.onAlbumSelected()
        }
        dismissAllowingStateLoss()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    interface PhotoNameSelectListener {
        fun onCameraSelected()
        fun onAlbumSelected()
    }
}
