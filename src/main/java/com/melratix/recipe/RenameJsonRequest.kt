/*
 * A Volley JSON object request that changes only the headers of JsonObjectRequest. Each request
 * sends the current Cognito access token as a bearer token, plus a JSON content type.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class RenameJsonRequest(
    private val jsonObject: JSONObject, method: Int, url: String?, jsonRequest:
    JSONObject?, listener: Response.Listener<JSONObject>?, errorListener: Response.ErrorListener?
) : JsonObjectRequest(
    method,
    url,
    jsonRequest,
    listener,
    errorListener
) {
    /**
     * A new map is built on each call, so the token is read from whatever session
     * RecipeApplication holds when Volley asks for the headers.
     */
    override fun getHeaders(): Map<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] =
            "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }
}
