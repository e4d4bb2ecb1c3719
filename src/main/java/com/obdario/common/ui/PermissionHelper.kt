/*
 * Requests runtime permissions through RxPermissions and reports to a PermissionListener.
 * requestPermissions tracks each permission's result in a map and calls onAllGranted once every
 * one is granted. For the first denial only, it shows a toast or a settings dialog and reports
 * that denial. showSettingsDialog sends the user to this app's details screen.
 */
package com.obdario.common.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.widget.Toast
import com.obdario.common.R
import com.tbruyelle.rxpermissions2.RxPermissions

class PermissionHelper(activity: FragmentActivity) {

    private val rxPermissions: RxPermissions = RxPermissions(activity)

    val activity: FragmentActivity = activity

    /**
     * Holds the toast text and listener for one request.
     */
    data class P(
        val refusedToast: String,
        val dialogTitle: String,
        val dialogDesc: String,
        val listener: PermissionListener,
    )

    interface PermissionListener {
        fun onAllGranted()
        fun onPermissionRefused(permission: String)
        fun onPermissionDenied(permission: String)
    }

    fun requestPermissions(
        request: P,
        vararg permissions: String
    ) {
        // Every permission starts false, so onAllGranted waits until each has been granted;
        // duplicate names collapse into one key.
        val permissionResults = HashMap<String, Boolean>().apply {
            permissions.forEach { this[it] = false }
        }

        val areAllGranted = { permissionResults.values.all { it } }
        // Scoped to this call: only the first denial in one request triggers a toast or dialog and
        // a listener call, and later denials are only recorded.
        var showSettingsDialogOnce = false

        // requestEach emits one result per permission. For example, CAMERA granted then
        // RECORD_AUDIO granted calls onAllGranted on the second result; if RECORD_AUDIO is denied,
        // onAllGranted never runs.
        rxPermissions.requestEach(*permissions).subscribe {
            if (it.granted) {
                permissionResults[it.name] = it.granted
                if (areAllGranted()) {
                    request.listener?.onAllGranted()
                }
            } else {
                permissionResults[it.name] = false
                if (!showSettingsDialogOnce) {
                    // A rationale to show means the user may still be asked again, so only a toast is
                    // shown; otherwise the prompt is suppressed and settings is the only route.
                    if (it.shouldShowRequestPermissionRationale) {
                        Toast.makeText(activity, request.refusedToast, Toast.LENGTH_SHORT).show()
                        request.listener?.onPermissionRefused(it.name)
                    } else {
                        showSettingsDialog()
                        request.listener?.onPermissionDenied(it.name)
                    }
                    showSettingsDialogOnce = true
                }
            }
        }
    }

    private fun showSettingsDialog() {
        if (activity == null) return
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setMessage(activity.getString(R.string.set_by_hand))
        builder.setPositiveButton("OK", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                val intent = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri: Uri = Uri.parse("package:" + activity!!.packageName)
                intent.data = uri
                // The new-task flag opens settings in its own task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity!!.startActivity(intent)
            }
        })
        builder.setNegativeButton("CANCEL", null)
        builder.setCancelable(false)
        builder.show()
    }
}
