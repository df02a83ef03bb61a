/*
 * A Volley JSON object request that adds two headers to every send: a bearer token read from the
 * shared Cognito user session, and a JSON content type.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject
import java.util.HashMap

class AuthorizedJsonRequest (
    private val outer: RenameSaveListener,
    private val jsonObject: JSONObject,
    method: Int,
    url: String,
    body: JSONObject,
    listener: Response.Listener<JSONObject>?,
    errorListener: Response.ErrorListener?
) : JsonObjectRequest(method, url, body, listener, errorListener) {
    override fun getHeaders(): Map<String, String> {
        val headers: MutableMap<String, String> =
            HashMap()
        // The token is read from the session each time Volley asks for headers, not when the
        // request is built, so whatever session is current at send time is used.
        headers["Authorization"] =
            "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }

}
