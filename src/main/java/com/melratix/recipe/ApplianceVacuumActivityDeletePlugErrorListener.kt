/*
 * Handles a failed plug removal. It reaches the activity through the request action's click
 * listener and dialog. A timeout and any other unmatched error both toast the failure and call
 * refreshByServer. Only a non-empty error body containing "not found" leads to leaving the screen.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

class ApplianceVacuumActivityDeletePlugErrorListener(
    private val requestAction: DeletePlugRequestAction
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        requestAction.clickListener.dialog.activity.apply {
            // Timeouts are tested first, so a timeout never reaches the "not found" check.
            if (error is TimeoutError) {
                Toast.makeText(
                    this,
                    getString(
                        R.string.toast_delete_plug_fail
                    ),
                    Toast.LENGTH_SHORT
                ).show()
                // The activity reloads from the server so its plug state matches what remains
                // there.
                refreshByServer()
            } else if (error.networkResponse != null && error.networkResponse.data.isNotEmpty() &&
                String(error.networkResponse.data).contains("not found")
            ) {
                // The appliance no longer exists on the server, so leave this screen
                dismissInfinityProgress()
                Toast.makeText(
                    this,
                    getString(
                        R.string.toast_not_found_appliance
                    ),
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            } else {
                // This branch covers errors with no body, an empty body, or a body without "not
                // found".
                Toast.makeText(
                    this,
                    getString(
                        R.string.toast_delete_plug_fail
                    ),
                    Toast.LENGTH_SHORT
                ).show()
                refreshByServer()
            }
        }
    }
}
