/*
 * Sends a PUT request that turns one schedule or timer on or off on the server.
 * RefreshSwitchListener hands it to RecipeApplication.refreshToken, and it reads the fragment, the
 * row view and the id from that listener. On success it reloads the list from the server. On error
 * it flips the switch back, shows a toast, and reloads as well.
 */
package com.melratix.recipe

import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class ActivateRequestLambda(private val refresh: RefreshSwitchListener, private val isChecked: Boolean): () -> Unit {
    override fun invoke() {
        val jsonBody = JSONObject()
        jsonBody.put("isActive", isChecked)
        // Any scheduleOrTimer value other than "schedule" goes to the timer/v1 path. For example,
        // sid 7 of a timer ends in timer/v1/7/activate.
        val url = "https://prod.api.vendor.example/" + (if (refresh.scheduleOrTimer == "schedule") "schedule/v1/" else "timer/v1/") + refresh.sid + "/activate"
        val request = object:JsonObjectRequest(Request.Method.PUT, url, jsonBody,
            { response ->
                refresh.fragment.refreshByServer()
            },
            { error ->
                // Revert the switch when the server rejects the change
                refresh.schedule.findViewById<SwitchCompat>(R.id.onOff).isChecked = !isChecked
                Toast.makeText(refresh.fragment.mainActivity, refresh.fragment.mainActivity.getString(R.string.toast_control_switch_fail), Toast.LENGTH_SHORT).show()
                refresh.fragment.refreshByServer()
            }
        )
        {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                headers["Content-Type"] = "application/json"
                return headers
            }
        }
        // Uses a 20-second timeout and zero retries, so a PUT that times out is not sent again.
        request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The request goes to the app's one request queue.
        RecipeApplication.requestQueue.add(request)
    }

}
