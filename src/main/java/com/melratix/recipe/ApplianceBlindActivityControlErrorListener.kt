/*
 * Reports a failed blind control request by showing the control-failure toast, then calls the
 * activity's refreshByServer so the screen reloads the blind's state.
 */
package com.melratix.recipe

import android.widget.Toast

import com.android.volley.Response
import com.android.volley.VolleyError

class ApplianceBlindActivityControlErrorListener(private val sendControl: SendControlLambda) : Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError) {
        Toast.makeText(sendControl.activity, sendControl.activity.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
        sendControl.activity.refreshByServer()
    }
}
