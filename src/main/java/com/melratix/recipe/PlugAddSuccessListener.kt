/*
 * After a plug is registered, marks the dialog finished, shows a success toast, reloads from the
 * server and dismisses the dialog.
 */
package com.melratix.recipe

import android.widget.Toast

import com.android.volley.Response

import org.json.JSONObject

internal class PlugAddSuccessListener(private val action: PlugAddAction): Response.Listener<JSONObject> {
    /**
     * The response body is never read, so any successful reply, even a null one, counts as
     * success.
     */
    override fun onResponse(response: JSONObject?) {
        action.responseListener.scanner.starter.dialog.apply {
            // plug adding finished
            addFinish = true

            // alert to user
            Toast.makeText(context, context.getString(R.string.toast_add_plug_success), Toast.LENGTH_SHORT).show()

            // refresh by server
            activity.refreshByServer()

            // dismiss plug dialog
            addPlugDialog.dismiss()
        }
    }
}
