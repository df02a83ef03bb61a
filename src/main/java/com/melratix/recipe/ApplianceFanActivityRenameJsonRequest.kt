/*
 * Volley JSON request used by the fan activity's rename dialog. Method, URL, body and listeners
 * pass unchanged to JsonObjectRequest, which sends the body as JSON and parses the reply into a
 * JSONObject for the listener. Only the headers change: they carry the session's Bearer access
 * token and a JSON content type.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class ApplianceFanActivityRenameJsonRequest(private val activity: ApplianceFanActivity.RenameDialog,
                        private val jsonObject: JSONObject,
                        method: Int,
                        url: String,
                        body: JSONObject?,
                        listener: Response.Listener<JSONObject>,
                        errorListener: Response.ErrorListener
): JsonObjectRequest(method, url, body, listener, errorListener) {
    /**
     * Replaces Volley's default headers; the token is read each time headers are built, so a
     * refreshed session is picked up.
     */
    override fun getHeaders(): MutableMap<String, String> {
        // A fresh map is built on every call, so each send gets its own headers.
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers
    }
}
