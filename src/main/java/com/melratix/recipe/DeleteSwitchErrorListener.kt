/*
 * Reports a failed switch deletion through the activity reached via action.clickListener.dialog.
 * If the body contains "not found", it drops the progress indicator, shows a not-found toast and
 * finishes the activity. Every other failure shows the delete-switch failure toast and reloads
 * from the server.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

class DeleteSwitchErrorListener(private val action: DeleteSwitchAction) : Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError?) {
        // A timeout takes the generic failure path without looking at any response body.
        if (e is TimeoutError) {
            Toast.makeText(action.clickListener.dialog.activity, action.clickListener.dialog.activity.getString(R.string.toast_delete_switch_fail), Toast.LENGTH_SHORT).show()
            action.clickListener.dialog.activity.refreshByServer()
        } else {
            // A null error, or one with no network response (as after a connection failure), falls
            // through to the same generic failure path.
            if (e?.networkResponse != null) {
                // The body bytes are decoded with the platform default charset and searched as
                // plain text; a null or empty body skips this check.
                if (e.networkResponse.data!=null && e.networkResponse.data.isNotEmpty() && String(
                        e.networkResponse.data
                    ).contains("not found")) {
                    action.clickListener.dialog.activity.dismissInfinityProgress()
                    Toast.makeText(action.clickListener.dialog.activity, action.clickListener.dialog.activity.getString(R.string.toast_not_found_lighting), Toast.LENGTH_SHORT).show()
                    action.clickListener.dialog.activity.finish()
                } else {
                    Toast.makeText(action.clickListener.dialog.activity, action.clickListener.dialog.activity.getString(R.string.toast_delete_switch_fail), Toast.LENGTH_SHORT).show()
                    action.clickListener.dialog.activity.refreshByServer()
                }
            } else {
                Toast.makeText(action.clickListener.dialog.activity, action.clickListener.dialog.activity.getString(R.string.toast_delete_switch_fail), Toast.LENGTH_SHORT).show()
                action.clickListener.dialog.activity.refreshByServer()
            }
        }
    }
}
