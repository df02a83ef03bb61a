/*
 * JSON request used for plug registration that attaches the signed-in user's Cognito access token.
 * The method, URL, body and listeners pass straight to JsonObjectRequest; only the headers are
 * customized.
 */
package com.melratix.recipe

import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoAccessToken
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

class ScanPlugJsonRequest (private val owner: AddPlugRegisterLambda,
                           private val jsonObject: JSONObject,
                           method: Int,
                           url : String?,
                           jsonRequest: JSONObject?,
                           listener: Response.Listener<JSONObject>?,
                           errorListener: Response.ErrorListener?) : JsonObjectRequest(method,url,jsonRequest,listener, errorListener){

    /**
     * The map is rebuilt from the current session on every call, so a token refreshed before
     * sending is the one used. No other default headers are kept.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        val accessToken: CognitoAccessToken = RecipeApplication.cognitoUserSession.accessToken
        headers["Authorization"] = "Bearer ${accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers
    }


}
