/*
 * Handles a failed registration POST. It first shows the dialog's refresh row again and calls
 * cancelSwitch. It then picks one of three outcomes from the error. A timeout, or any other error,
 * shows a failure toast, reloads the activity from the server and dismisses the dialog. An error
 * body containing "not found" shows its own toast and ends the activity instead.
 */
package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

class RegisterSwitchErrorListener(private val action: RegisterSwitchAction) : Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError?) {
        action.listener.handler.action.dialog.findViewById<LinearLayout>(R.id.refresh)
            .visibility = View.VISIBLE
        action.listener.handler.action.dialog.cancelSwitch()
        if (e is TimeoutError) {
            Toast.makeText(
                action.listener.handler.action.dialog.activity,
                action.listener.handler.action.dialog.activity.getString(R.string.toast_register_switch_fail),
                Toast.LENGTH_SHORT
            ).show()
            action.listener.handler.action.dialog.activity.refreshByServer()
            action.listener.handler.action.dialog.addSwitchDialog.dismiss()
        } else {
            // A null error, a missing networkResponse or empty data all fail this test and fall
            // through to the generic failure branch; otherwise the raw body bytes are turned into
            // a String and searched for the phrase.
            if (e?.networkResponse?.data != null && e?.networkResponse?.data?.isNotEmpty()!! && String(e?.networkResponse?.data!!).contains(
                    "not found"
                )
            ) {
                // This path finishes the activity rather than refreshing it, so it closes the
                // spinner that ScanSwitchResponseListener opened before the activity goes away.
                action.listener.handler.action.dialog.activity.dismissInfinityProgress()
                Toast.makeText(
                    action.listener.handler.action.dialog.activity,
                    action.listener.handler.action.dialog.activity.getString(R.string.toast_not_found_lighting),
                    Toast.LENGTH_SHORT
                ).show()
                action.listener.handler.action.dialog.activity.finish()
            } else {
                Toast.makeText(
                    action.listener.handler.action.dialog.activity,
                    action.listener.handler.action.dialog.activity.getString(R.string.toast_add_switch_fail),
                    Toast.LENGTH_SHORT
                ).show()
                action.listener.handler.action.dialog.activity.refreshByServer()
                action.listener.handler.action.dialog.addSwitchDialog.dismiss()
            }
        }
    }
}
