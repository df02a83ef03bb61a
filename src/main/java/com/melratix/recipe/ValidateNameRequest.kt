/*
 * Defines the JSON request for name validation, adding a bearer token from the app's current
 * session and a JSON content type. Everything else passes to JsonObjectRequest unchanged.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class ValidateNameRequest(private val action: ValidateNameAction, private val jsonObject: JSONObject, method: Int, url: String, dataJson: JSONObject, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener): JsonObjectRequest(method, url, dataJson, listener, errorListener){
    /**
     * The token is read at send time, so a session refreshed before sending supplies it.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        val session = RecipeApplication.cognitoUserSession
        headers["Authorization"] = "Bearer " + session.accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }
}
