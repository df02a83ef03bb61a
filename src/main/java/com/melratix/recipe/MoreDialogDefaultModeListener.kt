/*
 * Sets the device's current state as its default mode. After dismissing the menu and showing the
 * progress indicator, it refreshes the token and POSTs a JSON body with wifiId, an optional nodeId
 * and functionType. The reply counts as success only when its JSON has ResponseStatus 200. In that
 * case the progress indicator is dismissed and a success toast is shown. Any other reply, or a
 * network error, shows a failure toast and calls refreshByServer.
 */
package com.melratix.recipe

import android.view.View
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class MoreDialogDefaultModeListener(private val dialog: LightDetailActivity.MoreDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.moreDialog.dismiss()
        dialog.activity.showInfinityProgress()
        RecipeApplication.refreshToken {
            val url = "https://api.lightcontrol.example/prod/system/default-mode"

            val body = JSONObject()
            body.put("wifiId", dialog.activity.deviceModel.hid)
            // A hub sends only wifiId; a node gives {"wifiId":hid,"nodeId":did,"functionType":n}.
            if (!dialog.activity.hub) {
                body.put("nodeId", dialog.activity.deviceModel.did)
            }
            val contents = JSONObject(dialog.activity.deviceModel.contents)
            // getInt throws JSONException if contents lacks functionType, and the request is then
            // never sent.
            val functionType = contents.getInt("functionType")
            body.put("functionType", functionType)

            val listener = Response.Listener<JSONObject>{ response ->
                val code = if (response.has("ResponseStatus")) response.getInt("ResponseStatus") else 0

                // A reply without ResponseStatus maps to 0 and takes the failure path, even when
                // the HTTP call itself succeeded.
                if (code == 200) {
                    dialog.activity.dismissInfinityProgress()
                    Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_set_state_default_success), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_save_state_fail), Toast.LENGTH_SHORT).show()
                    dialog.activity.refreshByServer()
                }
            }

            val errorListener = Response.ErrorListener {
                Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_save_state_fail), Toast.LENGTH_SHORT).show()
                dialog.activity.refreshByServer()
            }
            val request: JsonObjectRequest = object : JsonObjectRequest(Method.POST, url, body, listener, errorListener) {
                override fun getHeaders(): Map<String, String> {
                    val headers = HashMap<String, String>()
                    headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                    headers["Content-Type"] = "application/json"
                    return headers
                }
            }
            // A 20-second timeout with zero retries, so a timed-out POST is not resent.
            request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            RecipeApplication.requestQueue.add(request)
        }
    }

}
