/*
 * Handles a failed add-plug request: it shows the refresh control, cancels the plug search and
 * then picks a message by error kind. A timeout or a generic failure reloads the activity from the
 * server and closes the dialog. A response body that contains "not found" closes the activity
 * instead. The dialog is reached through the refresh action's chain back to the scan request.
 */
package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.android.volley.TimeoutError
import com.android.volley.Response
import com.android.volley.VolleyError

class ScanPlugActionAddPlugErrorListener(private val refreshAction: ScanPlugActionRefreshAction):
    Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        // These two steps run for every error, before any branch.
        refreshAction.listener.request.action.dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE
        refreshAction.listener.request.action.dialog.cancelPlug()
        if(error is TimeoutError) {
            Toast.makeText(refreshAction.listener.request.action.dialog.activity,
                refreshAction.listener.request.action.dialog.activity.getString(R.string.toast_register_plug_fail),
                Toast.LENGTH_SHORT).show()
            refreshAction.listener.request.action.dialog.activity.refreshByServer()
            refreshAction.listener.request.action.dialog.addPlugDialog.dismiss()
        }else{
            // A null body, as when there is no network response, skips the text check and falls
            // through to the generic failure.
            var resData = error.networkResponse?.data
            if(resData != null) {
                var msgError = String(resData)
                if (msgError.contains("not found")) {
                    // Only this branch dismisses the infinity progress that was shown when the
                    // scan succeeded.
                    refreshAction.listener.request.action.dialog.activity.dismissInfinityProgress()
                    Toast.makeText(
                        refreshAction.listener.request.action.dialog.activity,
                        refreshAction.listener.request.action.dialog.activity.getString(R.string.toast_not_found_appliance),
                        Toast.LENGTH_SHORT
                    ).show()
                    refreshAction.listener.request.action.dialog.addPlugDialog.dismiss()
                    refreshAction.listener.request.action.dialog.activity.finish()
                    // Returning here skips the generic failure toast and the server refresh below.
                    return
                }
            }
            Toast.makeText(refreshAction.listener.request.action.dialog.activity,
                refreshAction.listener.request.action.dialog.activity.getString(R.string.toast_add_plug_fail),
                Toast.LENGTH_SHORT).show()
            refreshAction.listener.request.action.dialog.activity.refreshByServer()
            refreshAction.listener.request.action.dialog.addPlugDialog.dismiss()
        }
    }

}
