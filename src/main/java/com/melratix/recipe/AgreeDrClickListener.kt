/*
 * Records agreement to promotions when the agree button is tapped, with repeat taps filtered by
 * OnSingleClickListener. After a token refresh, it posts a JSON envelope to a relay endpoint with
 * a bearer header. Both outcomes end in refreshByServer, and a failure also shows a toast.
 */
package com.melratix.recipe

import android.view.View
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customListener.OnSingleClickListener
import org.json.JSONObject
import java.util.HashMap

class AgreeDrClickListener internal constructor(private val dialog: MainFragmentHome.AgreeDRDialog) : OnSingleClickListener() {
    override fun onSingleClick(v: View?) {
        dialog.home.showInfinityProgress()
        RecipeApplication.refreshToken {
            // The envelope sent is
            // {"method":"POST","path":"/v1/user/update","body":{"type":"promotion"}}, so the relay
            // carries out the inner call.
            val agreementRequest = JSONObject()
            agreementRequest.put("method", "POST")
            agreementRequest.put("path", "/v1/user/update")
            val agreementObj = JSONObject()
            agreementObj.put("type", "promotion")
            agreementRequest.put("body", agreementObj)
            val jsonRequest = object: JsonObjectRequest(Method.POST, "https://api.appliance-cloud.example/prod/dr", agreementRequest, Response.Listener<JSONObject>{
                dialog.home.refreshByServer()
            },
                Response.ErrorListener {
                    Toast.makeText(dialog.home.mainActivity, dialog.home.mainActivity.getString(R.string.toast_agree_dr_fail), Toast.LENGTH_SHORT).show()
                    dialog.home.refreshByServer()
                }){
                // Volley calls this when it sends the request, so the token is the one the session
                // holds at that moment.
                override fun getHeaders(): MutableMap<String, String> {
                    val params = HashMap<String, String>()
                    val accessToken = RecipeApplication.cognitoUserSession.accessToken
                    params["Authorization"] = "Bearer " + accessToken.jwtToken
                    params["Content-Type"] = "application/json"
                    return params
                }
            }
            // A 20000 ms timeout with 0 retries means a timed-out POST is not resent and goes
            // straight to the error listener.
            jsonRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            RecipeApplication.requestQueue.add(jsonRequest)
        }
        // Runs as soon as refreshToken returns, so it does not wait for the request or its answer.
        dialog.agreeDRDialog.dismiss()
    }

}
