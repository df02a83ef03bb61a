/*
 * Sends a JSON control request through Volley, with headers that carry a bearer token from the
 * application's current Cognito user session and a JSON content type.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

/**
 * control json request with authorization headers
 */
internal class ControlJsonRequest(val jsonObject: JSONObject, method: Int, url: String, body: JSONObject, listener: Response.Listener<JSONObject>,
                         errorListener: Response.ErrorListener) : JsonObjectRequest(method, url, body, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        // A new map replaces the superclass headers rather than adding to them.
        val params: MutableMap<String, String> = HashMap()
        var idToken = RecipeApplication.cognitoUserSession.accessToken
        params["Authorization"] = "Bearer " + idToken.jwtToken
        params["Content-Type"] = "application/json"
        return params
    }
}
