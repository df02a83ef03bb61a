/*
 * Wraps a Volley JSON object request so that every call carries the current Cognito session's
 * access token as a bearer Authorization header and declares a JSON content type.
 */
package com.melratix.recipe

import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoAccessToken
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class AuthorizedJsonRequest(val activity: Any, private val jsonObject: JSONObject?, method: Int, url: String?,
                            jsonRequest: JSONObject?, listener: Response.Listener<JSONObject>?,
                            errorListener: Response.ErrorListener?) : JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {
    override fun getHeaders(): Map<String, String> {
        val params: MutableMap<String, String> = HashMap()
        val accessToken: CognitoAccessToken = RecipeApplication.cognitoUserSession
                .getAccessToken()
        // The token is read from RecipeApplication each time headers are built, so a replaced
        // session is used by later header builds.
        params["Authorization"] = "Bearer " + accessToken.getJWTToken()
        params["Content-Type"] = "application/json"
        return params
    }

}
