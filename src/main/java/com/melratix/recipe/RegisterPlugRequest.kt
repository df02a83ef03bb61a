/*
 * POST request for plug registration that sends a JSON body and adds a bearer header from the
 * application's current session access token plus a JSON content type, leaving response parsing
 * and callbacks to JsonObjectRequest.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication

import java.util.HashMap

import org.json.JSONObject

class RegisterPlugRequest(
    private val action: ScanPlugRegisterAction,
    private val jsonObject: JSONObject, method: Int,
    url: String?, body: JSONObject, listener: Response.Listener<JSONObject>?,
    errorListener: Response.ErrorListener?
) : JsonObjectRequest(
    method, url, body, listener, errorListener
) {
    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }
}
