/*
 * Success handler for plug registration: it sets the dialog's addFinish flag, shows a success
 * toast, asks the activity to refresh from the server and dismisses the dialog.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response

import org.json.JSONObject

class RegisterPlugSuccessListener(private val action: ScanPlugRegisterAction) :
    Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        action.listener.callback.task.dialog.addFinish = true
        Toast.makeText(
            action.listener.callback.task.dialog.context,
            action.listener.callback.task.dialog.context.getString(R.string.toast_add_plug_success),
            Toast.LENGTH_SHORT
        ).show()
        (action.listener.callback.task.dialog.activity as ApplianceSettopboxActivity).refreshByServer()
        action.listener.callback.task.dialog.addPlugDialog.dismiss()
    }
}
