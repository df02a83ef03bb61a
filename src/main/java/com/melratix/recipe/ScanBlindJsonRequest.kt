/*
 * A Volley JSON object request for the blind scan that adds the Cognito access token as a bearer
 * Authorization header, along with a JSON content type.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class ScanBlindJsonRequest(private val action: StartScanBlindAction,
                                    private val jsonObject: JSONObject,
                                    method: Int,
                                    url: String,
                                    jsonRequest: JSONObject?,
                                    listener: Response.Listener<JSONObject>,
                                    errorListener: Response.ErrorListener
) : JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {

    /**
     * A fresh map is built on each call, so the token is read at send time rather than when the
     * request is created, and no default headers are kept.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }
}
