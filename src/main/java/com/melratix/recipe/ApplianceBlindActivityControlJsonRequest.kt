/*
 * A JsonObjectRequest whose headers carry the current session's bearer token and a JSON content
 * type, while the method, URL, body and listeners pass straight to JsonObjectRequest.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

class ApplianceBlindActivityControlJsonRequest(private val sendControl: SendControlLambda, private val jsonObject: JSONObject,
                         method: Int, url: String?, jsonRequest: JSONObject?,
                         listener: Response.Listener<JSONObject>?, errorListener: Response.ErrorListener?)
    : JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {

    /**
     * Headers are built on each call, so the request carries the session's access token at send
     * time.
     */
    override fun getHeaders(): MutableMap<String, String>? {
        // A new map is built on each call, so no header state is shared between requests or sends.
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers
    }
}
