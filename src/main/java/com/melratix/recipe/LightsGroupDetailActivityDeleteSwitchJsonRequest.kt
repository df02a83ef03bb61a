/*
 * A Volley JSON object request whose only added behaviour is its headers: the current Cognito
 * access token as a bearer Authorization value, plus a JSON content type. The token is read when
 * Volley asks for the headers, not when the request is built, so a session replaced in between is
 * the one used.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject
import java.util.HashMap

internal class LightsGroupDetailActivityDeleteSwitchJsonRequest(
	private val owner: DeleteSwitchRequestAction,

	private val allocatedJsonObject: JSONObject,
	method: Int, url: String,
	jsonRequest: JSONObject?,
	listener: Response.Listener<JSONObject>,
	errorListener: Response.ErrorListener)
	: JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {

	override fun getHeaders(): Map<String, String> {
		val currentToken = RecipeApplication.cognitoUserSession.accessToken.jwtToken
		val params = HashMap<String, String>()
		params["Authorization"] = "Bearer $currentToken"
		params["Content-Type"] = "application/json"
		return params
	}
}
