/*
 * A JSON object request that posts the change-ap command. JsonObjectRequest sends the object
 * passed as jsonRequestBody and parses the reply into a JSONObject for the listener.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject
import java.util.HashMap

class ChangeWifiApJsonRequest(
    private val outer: ChangeWifiCommunicationIdResponseListener<*>,
    private val jsonObject: JSONObject,
    method: Int,
    url: String,
    jsonRequestBody: JSONObject,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : JsonObjectRequest(
    method, url, jsonRequestBody, listener, errorListener
) {

    /**
     * These are the same headers as the communication-id requests: a bearer token from the current
     * session, read each time Volley asks for headers.
     */
    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Content-Type"] = "application/json"
        return headers
    }

}
