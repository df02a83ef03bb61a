/*
 * Checks the server's reply to a blind control request. A reply counts as failed unless it carries
 * a ResponseStatus of 200, and the screen is refreshed from the server whether or not the control
 * succeeded.
 */
package com.melratix.recipe

import android.widget.Toast

import com.android.volley.Response

import org.json.JSONObject

class ApplianceBlindActivityControlResponseListener(private val sendControl: SendControlLambda) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        // A reply with no ResponseStatus key fails here too; the has check comes first, so getInt
        // never throws on a missing key.
        if ((!response.has("ResponseStatus")) || (response.getInt("ResponseStatus") != 200)) {
            Toast.makeText(sendControl.activity, sendControl.activity.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
        }
        sendControl.activity.refreshByServer()
    }
}
