/*
 * Handles a failed plug registration in the add-plug dialog. Every failure first shows the refresh
 * row and cancels the plug. Then the error picks one of three endings. A timeout or an unknown
 * error shows its own toast, reloads the appliance with refreshByServer and closes the dialog. A
 * body containing "not found" means the appliance is gone: the progress closes and the screen
 * finishes, without any reload.
 */
package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import com.android.volley.TimeoutError
import com.android.volley.Response
import com.android.volley.VolleyError

internal class ScanRefreshActionErrorListener(private val scanRefresh: ScanRefreshAction) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        scanRefresh.scanResponse.scanRequest.scanPlug.dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE
        scanRefresh.scanResponse.scanRequest.scanPlug.dialog.cancelPlug()
        if (error is TimeoutError) {
            Toast.makeText(scanRefresh.scanResponse.scanRequest.scanPlug.dialog.activity,
                scanRefresh.scanResponse.scanRequest.scanPlug.dialog.activity.getString(R.string.toast_register_plug_fail),
                Toast.LENGTH_SHORT).show()
            scanRefresh.scanResponse.scanRequest.scanPlug.dialog.activity.refreshByServer()
            scanRefresh.scanResponse.scanRequest.scanPlug.dialog.addPlugDialog.dismiss()
        } else {
            // This needs both a response and its bytes. A body-less error, or a null error, falls
            // through to the generic add-failed branch.
            if ((error?.networkResponse != null) && (error.networkResponse?.data != null)
                && String(error.networkResponse?.data!!).contains("not found")) {
                scanRefresh.scanResponse.scanRequest.scanPlug.dialog.activity.dismissInfinityProgress()
                Toast.makeText(
                    scanRefresh.scanResponse.scanRequest.scanPlug.dialog.activity,
                    scanRefresh.scanResponse.scanRequest.scanPlug.dialog.activity.getString(R.string.toast_not_found_appliance),
                    Toast.LENGTH_SHORT
                ).show()
                // The dialog is dismissed before finish(), so it does not outlive its activity.
                scanRefresh.scanResponse.scanRequest.scanPlug.dialog.addPlugDialog.dismiss()
                scanRefresh.scanResponse.scanRequest.scanPlug.dialog.activity.finish()
            } else {
                Toast.makeText(
                    scanRefresh.scanResponse.scanRequest.scanPlug.dialog.activity,
                    scanRefresh.scanResponse.scanRequest.scanPlug.dialog.activity.getString(R.string.toast_add_plug_fail),
                    Toast.LENGTH_SHORT
                ).show()
                scanRefresh.scanResponse.scanRequest.scanPlug.dialog.activity.refreshByServer()
                scanRefresh.scanResponse.scanRequest.scanPlug.dialog.addPlugDialog.dismiss()
            }
        }
    }
}
