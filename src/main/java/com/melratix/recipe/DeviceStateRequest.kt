/*
 * A StringRequest subclass whose one override supplies headers. The method, URL and listeners go
 * straight to the parent, and the body is decoded by StringRequest's own charset handling.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

/**
 * Reads a light's or hub's state, sent with the signed-in user's access token.
 */
internal class DeviceStateRequest(private val owner: RefreshByServer, method: Int, url: String,
                                  listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
        StringRequest(method, url, listener, errorListener) {

    /**
     * Each call builds fresh headers, so a token refreshed after this request was created is still
     * the one that gets sent.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }
}
