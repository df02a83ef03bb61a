/*
 * A JSON request used to register a scanned plug, whose headers carry the current access token as
 * a bearer token with a JSON content type.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

internal class StartScanPlugJsonRequest(
    private val action: StartScanPlugRefreshAction,
    private val jsonObject: JSONObject,
    method: Int,
    url: String,
    requestBody: JSONObject,
    listener:  Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : JsonObjectRequest(method, url, requestBody, listener, errorListener) {

	/**
	 * 헤더에 토큰 설정
	 */
	override fun getHeaders(): MutableMap<String, String> {
		// A fresh map is built on each call, so the token is read when the request is performed
		// rather than when it is constructed.
		val headerMap = HashMap<String, String>()
        headerMap.put(
            "Authorization",
            "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        )
        headerMap.put("Content-Type", "application/json")
        return headerMap
	}
}
