/*
 * Shows the dialog_loading layout as a blocking dialog with no title over a transparent window,
 * added under the tag loading.
 */
package com.obdario.common.weiget

import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obdario.common.R

class LoadingDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.dialog_loading, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With cancel turned off, neither Back nor a touch outside dismisses the dialog, so code
        // must dismiss it.
        setCancelable(false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window
        // The title feature is removed before the fragment sets the dialog's content. The
        // transparent background means only the inflated layout shows.
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.transparent)))
        return dialog
    }

    fun show(fm: FragmentManager) {
        // Skips showing while this fragment is already visible, so repeated calls while it is up
        // don't add it again.
        if (!isVisible) {
            super.show(fm, "loading")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
