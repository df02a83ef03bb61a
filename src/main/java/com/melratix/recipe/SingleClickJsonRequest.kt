/*
 * Volley JSON object request that passes method, URL, body and listeners to its parent unchanged.
 * It only overrides the headers: it adds a bearer token, read from the application's Cognito user
 * session each time Volley asks, and a JSON content type.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class SingleClickJsonRequest(
    private val clickListener: ApplianceCodeClickListener,
    private val jsonObject: JSONObject,
    method: Int,
    url: String?,
    jsonRequest: JSONObject?,
    listener: Response.Listener<JSONObject>?,
    errorListener: Response.ErrorListener?
) : JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {
    override fun getHeaders(): Map<String, String> {
        val jwtToken =
            RecipeApplication.cognitoUserSession.accessToken.jwtToken
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = "Bearer $jwtToken"
        headers["Content-Type"] = "application/json"
        return headers
    }

}
