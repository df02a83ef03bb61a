/*
 * Defines the JSON request for the blind lookup, adding a bearer token from the app's current
 * session and a JSON content type. The method, URL, body and listeners pass straight to
 * JsonObjectRequest.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class BlindLookupRequest(private val response: ApplianceCodeClickListener, private val requestJson: JSONObject, private val dataJson: JSONObject, method: Int, url: String, jsonRequest: JSONObject, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener): JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {
    /**
     * The headers are rebuilt on each call from a fresh map, holding only these two entries.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        val session = RecipeApplication.cognitoUserSession
        headers["Authorization"] = "Bearer " + session.accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }
}
