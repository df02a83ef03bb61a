/*
 * When the Wi-Fi flow's communication-id lookup fails, this shows the change-Wi-Fi failure toast
 * and calls refreshByServer on the detail activity. The VolleyError is ignored.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError

class ChangeWifiCommunicationIdErrorListener(
    private val outer: ChangeWifiRefreshCallback
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        Toast.makeText(outer.outer.dialog.activity, outer.outer.dialog.activity.getString(R.string.toast_change_wifi_fail), Toast.LENGTH_SHORT).show()
        outer.outer.dialog.activity.refreshByServer()
    }
}
