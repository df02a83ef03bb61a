/*
 * When the change-hub communication-id lookup fails, this shows the change-light failure toast on
 * the detail activity and calls its refreshByServer. The VolleyError is never read.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError

class ChangeHubCommunicationIdErrorListener(
    private val outer: ChangeHubRefreshCallback
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        Toast.makeText(outer.outer.dialog.activity, outer.outer.dialog.activity.getString(R.string.toast_change_light_fail), Toast.LENGTH_SHORT).show()
        outer.outer.dialog.activity.refreshByServer()
    }
}
