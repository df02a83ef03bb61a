/*
 * Adds a Bearer access token from RecipeApplication's Cognito user session and a JSON content type
 * to each request's headers.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class AuthorizedJsonRequest(
    private val owner: ApplianceControlAction,
    private val jsonObject: JSONObject,
    method: Int,
    url: String?,
    body: JSONObject?,
    listener: Response.Listener<JSONObject?>,
    errorListener: Response.ErrorListener?
) : JsonObjectRequest(
    method,
    url,
    body,
    listener,
    errorListener
) {

    /**
     * Volley calls this when the request is performed, so the token is read then rather than at
     * construction.
     */
    override fun getHeaders(): Map<String, String> {
        val map = HashMap<String, String>()
        val accessToken = RecipeApplication.cognitoUserSession.accessToken
        map["Authorization"] = "Bearer " + accessToken.jwtToken
        map["Content-Type"] = "application/json"
        return map
    }

}
