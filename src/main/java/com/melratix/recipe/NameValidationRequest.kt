/*
 * Builds the validation POST as a plain JsonObjectRequest; the only change is the header map.
 */
package com.melratix.recipe

import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoAccessToken
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class NameValidationRequest(
	private val outer: NameValidationAction,
	private val jsonObject: JSONObject,
	method: Int,
	url: String,
	jsonobject: JSONObject,
	listener: Response.Listener<JSONObject>,
	errorListener: Response.ErrorListener
) : JsonObjectRequest(method, url, jsonobject, listener, errorListener) {
	/**
	 * Volley asks for headers when it sends the request, so the bearer token is read from the
	 * current Cognito session at that moment, not when the request object was built. A new map is
	 * returned on each call.
	 */
	override fun getHeaders(): MutableMap<String, String> {
		val headers = HashMap<String, String>()
		val cognitoAccessToken: CognitoAccessToken = RecipeApplication.cognitoUserSession.accessToken
		headers["Authorization"] = "Bearer ${cognitoAccessToken.jwtToken}"
		headers["Content-Type"] = "application/json"
		return headers
	}
}
