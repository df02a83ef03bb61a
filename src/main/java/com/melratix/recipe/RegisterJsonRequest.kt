/*
 * A Volley JSON object request that changes only its headers: each send carries the session's
 * current access token as a bearer token and declares a JSON content type.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication

import java.util.HashMap

import org.json.JSONObject

class RegisterJsonRequest(private val outer: SendBleStateAction, private val jsonObject: JSONObject?, method: Int, url: String?, body: JSONObject?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener): JsonObjectRequest(method, url, body, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        // The token is read each time Volley asks for headers, not when the request is built.
        headers["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers
    }
}
