/*
 * JSON request for the group-name check whose headers carry the current Cognito session's access
 * token as a Bearer credential and declare a JSON body.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

class AddGroupRequest(private val check: AddGroupNameCheck,
                      private val jsonObject: JSONObject, method:Int, url:String, requestBody:JSONObject,
                      listener:Response.Listener<JSONObject>, errorListener: Response.ErrorListener
    ) : JsonObjectRequest(method, url, requestBody, listener, errorListener) {
    /**
     * A fresh map is built on each call, so the token is read from the application's session
     * whenever Volley asks for the headers.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers : MutableMap<String, String> = HashMap()
        var accessToken = RecipeApplication.cognitoUserSession.accessToken.jwtToken
        headers["Authorization"] = "Bearer $accessToken"
        headers["Content-Type"] = "application/json"
        return headers
    }
}
