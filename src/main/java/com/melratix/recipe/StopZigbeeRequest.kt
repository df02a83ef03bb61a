/*
 * JSON request owned by a StopZigbeeCallback that adds, on every send, the signed-in session's
 * access token as a Bearer Authorization header and a JSON Content-Type.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class StopZigbeeRequest(private val owner: StopZigbeeCallback,
                        private val jsonObject: JSONObject,
                        method: Int,
                        url: String,
                        jsonRequest: JSONObject,
                        listener: Response.Listener<JSONObject>,
                        errorListener: Response.ErrorListener) :
                JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {
    /**
     * The map is built anew on each call, so the token sent is whatever RecipeApplication holds at
     * send time.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = mutableMapOf<String, String>()
        headers["Authorization"] = "Bearer ".plus(RecipeApplication.cognitoUserSession.accessToken.jwtToken)
        headers["Content-Type"] = "application/json"
        return headers
    }
}
