/*
 * A JsonObjectRequest whose only override is getHeaders, which attaches the session's access token
 * as a bearer credential alongside a JSON content type.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

/**
 * The naming-rule validation call of the humidifier's rename, sent with the signed-in user's access token.
 */
class RenameValidationJsonRequest(private val owner: Any, method: Int, url: String, body: JSONObject, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener): JsonObjectRequest(method, url, body, listener, errorListener) {
    /**
     * A fresh map is built each time Volley sends the request, so a token refreshed beforehand is
     * the one sent.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }
}
