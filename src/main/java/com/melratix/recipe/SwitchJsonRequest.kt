/*
 * Volley JSON request for SwitchUpdateAction that adds a bearer token from the application's
 * Cognito session and a JSON content type; the owner and envelope are kept in private fields.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class SwitchJsonRequest(private val owner: SwitchUpdateAction,
                        private val jsonObject: JSONObject,
                        method: Int,
                        url: String,
                        body: JSONObject?,
                        listener: Response.Listener<JSONObject>?,
                        errorListener: Response.ErrorListener?
) : JsonObjectRequest(method, url, body, listener, errorListener){
    /**
     * A new map is built per call, so the access token is read at send time.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers
    }
}
