/*
 * A JsonObjectRequest for the rename flow that attaches a bearer token from the current user
 * session and a JSON content type. Method, URL, body and listeners pass straight to
 * JsonObjectRequest.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class ApplianceSettopboxActivityRenameDialog3JsonRequest1(private val outer: ApplianceSettopboxActivityRenameClickListener, private val jsonObject: JSONObject, method: Int, url: String, jsonRequest: JSONObject, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        // A new map on each call, so the token is read when Volley asks for headers rather than
        // when the request is built.
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }
}
