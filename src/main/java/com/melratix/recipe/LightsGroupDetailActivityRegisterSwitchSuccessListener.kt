/*
 * On a successful registration, marks the dialog as finished, shows a success toast, reloads the
 * activity's data from the server and closes the dialog. The response body is not read.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response
import org.json.JSONObject

class LightsGroupDetailActivityRegisterSwitchSuccessListener(private val action: LightsGroupDetailActivityRegisterSwitchAction) :
    Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        // addFinish is set before dismiss, so it is already true when the dialog closes.
        action.responseListener.search.action.dialog.addFinish = true
        Toast.makeText(
            action.responseListener.search.action.dialog.activity,
            action.responseListener.search.action.dialog.activity
                .getString(R.string.toast_add_switch_success),
            Toast.LENGTH_SHORT
        ).show()
        action.responseListener.search.action.dialog.activity.refreshByServer()
        action.responseListener.search.action.dialog.addSwitchDialog.dismiss()
    }
}
