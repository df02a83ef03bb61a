/*
 * Starts a firmware update. The click closes the dialog at once. After
 * RecipeApplication.refreshToken, it sends a PUT with no request body and a bearer token. A
 * successful reply is ignored, and a failure shows a toast on the home activity.
 */
package com.melratix.recipe

import android.view.View
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.util.HashMap

internal class FirmwareUpdateOkListener(private val dialog: MainFragmentHome.FirmwareUpdateDialog) : View.OnClickListener{
    override fun onClick(v: View) {
        // Dismissed before the token refresh, so the dialog is gone even if the update fails
        // later. No progress indicator or refreshByServer is used in this path.
        dialog.firmwareUpdateDialog.dismiss()
        RecipeApplication.refreshToken {
            // A StringRequest takes the reply as plain text without JSON parsing, and its success
            // listener does nothing.
            val firmwareUpdateRequest = object : StringRequest(Request.Method.PUT, "https://api.appliance-cloud.example/prod/firmware/update", Response.Listener<String>{

            },
                    Response.ErrorListener {
                Toast.makeText(dialog.home.mainActivity, dialog.home.mainActivity.getString(R.string.toast_update_firmware_fail), Toast.LENGTH_SHORT).show()
            }){
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    val token = RecipeApplication.cognitoUserSession.accessToken
                    headers.put("Authorization", "Bearer ${token.jwtToken}")
                    headers.put("Content-Type", "application/json")
                    return headers
                }
            }
            // A 20-second timeout with no retries means a slow reply produces the failure toast,
            // not a second PUT.
            firmwareUpdateRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            RecipeApplication.requestQueue.add(firmwareUpdateRequest)
        }
    }
}
