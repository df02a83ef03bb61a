/*
 * Completes a successful registration: it sets the dialog's addFinish, shows a success toast,
 * reloads the activity from the server and dismisses the dialog. The response body is not read.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response
import org.json.JSONObject

class RegisterSwitchSuccessListener(private val action: RegisterSwitchAction) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        action.listener.handler.action.dialog.addFinish = true
        Toast.makeText(
            action.listener.handler.action.dialog.activity,
            action.listener.handler.action.dialog.activity.getString(R.string.toast_add_switch_success),
            Toast.LENGTH_SHORT
        ).show()
        action.listener.handler.action.dialog.activity.refreshByServer()
        action.listener.handler.action.dialog.addSwitchDialog.dismiss()
    }
}
