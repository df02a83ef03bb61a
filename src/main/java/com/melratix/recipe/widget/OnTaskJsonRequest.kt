/*
 * Volley JSON request tied to ApplianceOnZb that changes only the header set; the body, method and
 * listeners pass straight to JsonObjectRequest.
 */
package com.melratix.recipe.widget

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class OnTaskJsonRequest
internal constructor(private val task: ApplianceOnZb,
                     private val jsonObject: JSONObject?,
                     method: Int, url: String?,
                     jsonRequest: JSONObject?,
                     listener: Response.Listener<JSONObject>,
                     errorListener: Response.ErrorListener)
    : JsonObjectRequest(method, url, jsonRequest, listener,
        errorListener) {
    // Volley calls this when it sends the request, so the token is read then. Each call builds a
    // new map holding the Cognito session's JWT as a bearer token and a JSON content type.
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        val accessToken = RecipeApplication.cognitoUserSession.accessToken
        headers["Authorization"] = "Bearer " + accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }
}
