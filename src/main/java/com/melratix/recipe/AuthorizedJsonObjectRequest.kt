/*
 * Sends a Volley JSON request whose headers carry a bearer token from the current Cognito user
 * session.
 */
package com.melratix.recipe

import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoAccessToken
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

class AuthorizedJsonObjectRequest(private val renameSave: RenameConfirmClickListener,private val jsonObject: JSONObject,method: Int, url: String, jsonRequest: JSONObject?, listener: Response.Listener<JSONObject>?, errorListener: Response.ErrorListener?) : JsonObjectRequest(method, url, jsonRequest, listener, errorListener){
    /**
     * Volley calls this when it sends the request, so the token is read at that moment. It is not
     * captured when the request is built.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String,String>()
        val token: CognitoAccessToken = RecipeApplication.cognitoUserSession.accessToken

        // The result replaces Volley's default headers entirely, so only these two headers are
        // sent.
        headers["Authorization"] = "Bearer ${token.jwtToken}"
        headers["Content-Type"] = "application/json"

        return headers
    }
}
