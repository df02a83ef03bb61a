/*
 * JSON request for the switch registration POST. It overrides only getHeaders, so the current
 * user's access token is attached to every send.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class LightsGroupDetailActivityRegisterSwitchRequest(
    private val action: LightsGroupDetailActivityRegisterSwitchAction,
    method: Int,
    url: String,
    data: JSONObject,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : JsonObjectRequest(method, url, data, listener, errorListener) {
    /**
     * The map is rebuilt on each call from RecipeApplication.cognitoUserSession, with a Bearer
     * Authorization header and a JSON Content-Type.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        val token = RecipeApplication.cognitoUserSession.accessToken
        headers["Authorization"] = "Bearer " + token.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }
}
