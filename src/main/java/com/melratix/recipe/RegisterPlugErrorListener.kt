/*
 * Handles a failed plug-registration request by showing the refresh area, calling cancelPlug on
 * the dialog and then picking one of three outcomes from the error. A timeout and any other error
 * both show a toast, call refreshByServer on the activity and dismiss the dialog, differing only
 * in the message. A response body containing "not found" instead hides the infinity progress,
 * closes the dialog and finishes the activity. The dialog and activity are reached through the
 * action's listener.callback.task chain.
 */
package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

class RegisterPlugErrorListener(private val action: ScanPlugRegisterAction) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        action.listener.callback.task.dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE
        // cancelPlug runs before the error is inspected, so every branch gets it.
        action.listener.callback.task.dialog.cancelPlug()
        if (error is TimeoutError) {
            Toast.makeText(
                action.listener.callback.task.dialog.activity,
                action.listener.callback.task.dialog.activity.getString(R.string.toast_register_plug_fail),
                Toast.LENGTH_SHORT
            ).show()
            (action.listener.callback.task.dialog.activity as ApplianceSettopboxActivity).refreshByServer()
            action.listener.callback.task.dialog.addPlugDialog.dismiss()
        } else {
            // Only a response with a non-empty body is checked; an empty or missing body falls
            // through to the generic add-failure toast.
            if (error!!.networkResponse != null && error.networkResponse.data.isNotEmpty()) {
                val responseBody = String(
                    error.networkResponse.data,
                    Charsets.UTF_8
                )
                // A "not found" body closes the dialog and the whole activity. The return skips
                // refreshByServer.
                if (responseBody.contains("not found")) {
                    (action.listener.callback.task.dialog.activity as ApplianceSettopboxActivity).dismissInfinityProgress()
                    Toast.makeText(
                        action.listener.callback.task.dialog.activity,
                        action.listener.callback.task.dialog.activity.getString(R.string.toast_not_found_appliance),
                        Toast.LENGTH_SHORT
                    ).show()
                    action.listener.callback.task.dialog.addPlugDialog.dismiss()
                    action.listener.callback.task.dialog.activity.finish()
                    return
                }
            }
            Toast.makeText(
                action.listener.callback.task.dialog.activity,
                action.listener.callback.task.dialog.activity.getString(R.string.toast_add_plug_fail),
                Toast.LENGTH_SHORT
            ).show()
            (action.listener.callback.task.dialog.activity as ApplianceSettopboxActivity).refreshByServer()
            action.listener.callback.task.dialog.addPlugDialog.dismiss()
        }
    }
}
