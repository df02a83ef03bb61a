/*
 * Sends a JSON request through Volley with a bearer token from the application's Cognito user
 * session. In every other way it behaves as a plain JsonObjectRequest: method, URL, body and both
 * listeners go straight to the superclass. The owner, the JSON object and the ContentValues are
 * kept in private fields.
 */
package com.melratix.recipe

import android.content.ContentValues
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class DeviceJsonRequest(private val owner: MainFragmentEnergyRefreshByServer1DeviceStringRequest2,
                        private val jsonObject: JSONObject,
                        private val contentValues: ContentValues,
                        method: Int,
                        url: String,
                        body: JSONObject?,
                        listener: Response.Listener<JSONObject>?,
                        errorListener: Response.ErrorListener?
            ) : JsonObjectRequest(method, url, body, listener, errorListener){
    /**
     * Volley asks for headers when it executes the request, so the token is the one current at
     * send time, not at construction.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers
    }
}
