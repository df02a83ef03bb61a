package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

/**
 * Removes the hub whose registration failed from the user's account, so that a new attempt starts
 * clean. The answer is not waited for.
 */
class DeleteHub(private val activity: AddLightActivity) : () -> Unit {
    override fun invoke() {
        val request = object : StringRequest(Request.Method.DELETE, "https://api.vendor.example/prod/hubs/" + activity.hubId,
                Response.Listener<String> { }, Response.ErrorListener { }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                return headers
            }
        }
        request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(request)
    }
}
