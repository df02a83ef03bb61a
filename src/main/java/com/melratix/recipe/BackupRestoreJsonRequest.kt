/*
 * Wraps a Volley JSON request so that the Authorization and Content-Type headers are added on top
 * of it, while the method, URL, body and listeners pass straight to JsonObjectRequest.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

/**
 * The backup-and-restore POST of the hub change, signed with the user's access token when it is sent.
 */
class BackupRestoreJsonRequest(
    private val handler: ChangeHubOnCreateHandler,
    private val jsonObject: JSONObject,
    method: Int,
    url: String,
    jsonRequestBody: JSONObject,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : JsonObjectRequest(method, url, jsonRequestBody, listener, errorListener) {
    /**
     * Volley reads the headers when it sends the request, so the token comes from the session
     * current then, not at construction.
     */
    override fun getHeaders(): Map<String, String> {
        // A new map on each call carries no headers over from an earlier send.
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }
}
