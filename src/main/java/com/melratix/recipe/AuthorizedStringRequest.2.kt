/*
 * A StringRequest that sends a bearer token and a JSON content type with every call and decodes
 * each response body as UTF-8. The session token is read when the headers are built, not when the
 * request is created.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

internal class AuthorizedStringRequest(
		private val step: RefreshByServerStep,
		method: Int,
		url: String,
		listener: Response.Listener<String>,
		errorListener: Response.ErrorListener?
) : StringRequest(method, url, listener, errorListener) {

	/**
	 * Each call returns a new map, so the token in it comes from the session at that moment.
	 */
	override fun getHeaders(): Map<String, String> {
		val headers = HashMap<String, String>()
		val cognitoUserSession = RecipeApplication.cognitoUserSession
		val accessToken = cognitoUserSession.accessToken
		headers["Authorization"] = "Bearer " + accessToken.jwtToken
		headers["Content-Type"] = "application/json"
		return headers
	}


	/**
	 * The body is decoded as UTF-8 whatever charset the response headers name, and its cache entry
	 * comes from HttpHeaderParser.parseCacheHeaders.
	 */
	override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
		return try {
			val str = String(
					response.data,
					Charset.forName("UTF-8")
			)
			Response.success(str, HttpHeaderParser.parseCacheHeaders(response))
		} catch (e: UnsupportedEncodingException) {
			super.parseNetworkResponse(response)
		}

	}
}
