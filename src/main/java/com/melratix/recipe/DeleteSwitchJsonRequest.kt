/*
 * Sends a JSON request for switch deletion and attaches a bearer token from the application's
 * Cognito session to it.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class DeleteSwitchJsonRequest(private val action: DeleteSwitchAction,
                              private val allocatedJsonObject: JSONObject,
                              method: Int,
                              url: String,
                              jsonRequest: JSONObject,
                              listener: Response.Listener<JSONObject>,
                              errorListener: Response.ErrorListener
) : JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {
    /**
     * Builds a new map instead of extending the default headers, so only Authorization and
     * Content-Type are sent; the token is read whenever headers are built, not when the request is
     * constructed.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }
}
