/*
 * A Volley string request whose only addition is its headers: a bearer Authorization token and a
 * JSON Content-Type.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

internal class FirmwareUpdateRequest : StringRequest {
    constructor (method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : super(
        method,
        url,
        listener,
        errorListener
    ) {
    }

    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String , String>()
        // The token is read from RecipeApplication's Cognito session each time headers are built,
        // not fixed when the request is made.
        val accessToken = RecipeApplication.cognitoUserSession.accessToken
        headers["Authorization"] = "Bearer ${accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers;
    }
}
