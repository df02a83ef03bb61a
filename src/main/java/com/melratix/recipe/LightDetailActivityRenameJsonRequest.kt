/*
 * A Volley JSON object request that sends its JSON body with a bearer access token from the
 * current user session and a JSON content type; the parent class handles sending and parsing.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class LightDetailActivityRenameJsonRequest(
    private val saveAction: RenameConfirmClickListener,
    private val jsonObject: JSONObject,
    method: Int,
    url: String,
    body: JSONObject,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : JsonObjectRequest(
    method,
    url,
    body,
    listener,
    errorListener
) {
    /**
     * Volley asks for headers when the request is sent, so the token is read from the session at
     * that moment rather than when the request is built.
     */
    override fun getHeaders(): MutableMap<String, String> = HashMap<String, String>().apply {
        put(
            "Authorization",
            "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        )
        put("Content-Type", "application/json")
    }
}
