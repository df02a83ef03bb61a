/*
 * Volley JSON request that differs from JsonObjectRequest only in its headers, which carry the
 * session's access token as a bearer credential and a JSON content type.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class BrightnessJsonRequest(private val lambda: BrightnessSeekBarListener, private val jsonObject: JSONObject, private val contents: JSONObject,
                            private val getBrightness: Int, method: Int, url: String, jsonRequest: JSONObject,
                            listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) :
    JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        // The token is read when Volley asks for headers, not when the request is built.
        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }

}
