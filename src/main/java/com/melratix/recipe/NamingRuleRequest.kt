/*
 * Extends Volley's JsonObjectRequest so that every send carries a bearer access token and a JSON
 * content type, while the method, URL, body and listeners pass straight through to the parent.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

/**
 * The naming-rule validation call, sent with the signed-in user's access token.
 */
class NamingRuleRequest(private val owner: Any, private val jsonObject: JSONObject, method: Int, url: String, jsonRequest: JSONObject, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener): JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {
    /**
     * The secondary constructor passes jsonObject as both owner and jsonObject, so callers supply
     * it only once.
     */
    constructor(jsonObject: JSONObject, method: Int, url: String, jsonRequest: JSONObject, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : this(jsonObject, jsonObject, method, url, jsonRequest, listener, errorListener)

    /**
     * A new map is built on each call, so the token used is whatever the session holds when Volley
     * sends the request.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }
}
