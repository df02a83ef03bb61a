/*
 * Handles a failed switch registration. It first shows the dialog's refresh area and calls
 * cancelSwitch, then picks an outcome from the error. A timeout or an unrecognised error shows a
 * failure toast, reloads the activity from the server and closes the dialog. An error body
 * containing "not found" instead shows a group-not-found toast and finishes the activity.
 */
package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

class LightsGroupDetailActivityRegisterSwitchErrorListener(private val action: LightsGroupDetailActivityRegisterSwitchAction) :
    Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        // The refresh area is shown before branching, so it is visible whichever branch runs.
        val layRefresh =
            action.responseListener.search.action.dialog.findViewById<LinearLayout>(R.id.refresh)
        layRefresh.visibility = View.VISIBLE
        // cancelSwitch runs for every error kind, including the not-found case.
        action.responseListener.search.action.dialog.cancelSwitch()
        if (error is TimeoutError) {
            Toast.makeText(
                action.responseListener.search.action.dialog.activity,
                action.responseListener.search.action.dialog.activity
                    .getString(R.string.toast_register_switch_fail),
                Toast.LENGTH_SHORT
            ).show()
            action.responseListener.search.action.dialog.activity.refreshByServer()
            action.responseListener.search.action.dialog.addSwitchDialog.dismiss()
        } else {
            // The message stays empty when there is no network response or no body, so those
            // errors fall through to the generic failure branch.
            var serverMessage = ""
            if (error?.networkResponse?.data != null) {
                // Kotlin's String(ByteArray) decodes the body as UTF-8.
                serverMessage = String(error.networkResponse.data)
            }
            // The check is a case-sensitive substring match on the raw body text.
            if (serverMessage.contains("not found")) {
                // Only this branch dismisses the infinity progress explicitly, and it ends the
                // activity rather than refreshing it or dismissing the dialog.
                action.responseListener.search.action.dialog.activity.dismissInfinityProgress()
                Toast.makeText(
                    action.responseListener.search.action.dialog.activity,
                    action.responseListener.search.action.dialog.activity
                        .getString(R.string.toast_not_found_group),
                    Toast.LENGTH_SHORT
                ).show()
                action.responseListener.search.action.dialog.activity.finish()
            } else {
                Toast.makeText(
                    action.responseListener.search.action.dialog.activity,
                    action.responseListener.search.action.dialog.activity
                        .getString(R.string.toast_add_switch_fail),
                    Toast.LENGTH_SHORT
                ).show()
                action.responseListener.search.action.dialog.activity.refreshByServer()
                action.responseListener.search.action.dialog.addSwitchDialog.dismiss()
            }
        }
    }
}
