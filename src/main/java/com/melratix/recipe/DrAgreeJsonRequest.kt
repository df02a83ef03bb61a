/*
 * Volley JSON request used by DrAgreeAction. Each send carries a bearer token from the
 * application's Cognito session and a JSON content type, and the owner action and envelope object
 * are held in private fields.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class DrAgreeJsonRequest(private val owner: DrAgreeAction,
                         private val jsonObject: JSONObject,
                         method: Int,
                         url: String,
                         body: JSONObject?,
                         listener: Response.Listener<JSONObject>?,
                         errorListener: Response.ErrorListener?
) : JsonObjectRequest(method, url, body, listener, errorListener) {
    /**
     * Headers are rebuilt on each call, picking up the session's current access token.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers
    }
}
