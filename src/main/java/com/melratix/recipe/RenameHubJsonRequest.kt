/*
 * Volley JSON request that adds bearer authorization and a JSON content type to each request it
 * sends.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class RenameHubJsonRequest(private val action: RenameHubClickListener, private val jsonObject: JSONObject, method: Int, url: String?, requestBody: JSONObject?, listener: Response.Listener<JSONObject?>, errorListener: Response.ErrorListener) : JsonObjectRequest(method, url, requestBody, listener, errorListener)
{
    override fun getHeaders(): MutableMap<String, String>
    {
        val headers: MutableMap<String, String> = HashMap()
        // The access token is read from the current session each time getHeaders is called, so a
        // refreshed token is picked up.
        headers["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers
    }
}
