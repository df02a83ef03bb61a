/*
 * Builds the JSON request that sends a control command, adding a bearer-token Authorization header
 * and a JSON Content-Type to each request.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class SendControlJsonRequest(private val action: ApplianceHumidActivitySendControlAction, private val jsonObject: JSONObject?, method: Int, url: String?, body: JSONObject?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener): JsonObjectRequest(method, url, body, listener, errorListener) {

    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        // The token is read from the application-wide session when Volley asks for headers, not
        // when the request is constructed.
        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }

}
