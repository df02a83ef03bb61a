/*
 * Volley JSON object request that adds a bearer token from the application's user session and a
 * JSON content type, passing body and listeners unchanged to JsonObjectRequest.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal open class JsonRequest(private val outer: GroupStringRequestListener<*>, private val jsonObject: JSONObject, method: Int, url: String, requestBody: JSONObject?,
                                   listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) :
                                   JsonObjectRequest(method, url, requestBody, listener, errorListener) {

    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        // The token is read fresh on each getHeaders call, so a session replaced in
        // RecipeApplication is used by later sends.
        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"

        return headers
    }
}
