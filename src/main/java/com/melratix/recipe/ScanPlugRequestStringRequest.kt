/*
 * Volley string request for the plug scan that sends a bearer token and decodes the reply body as
 * UTF-8 rather than by the charset named in the response headers.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.HashMap

class ScanPlugRequestStringRequest(private val request: ScanPlugRequest, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {
  override fun getHeaders(): Map<String, String> {
    return HashMap<String, String>().apply {
      this["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
      this["Content-Type"] = "application/json"
    }
  }

  override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
    return try {
      // The cache entry still comes from the response headers, so Volley's cache rules apply to
      // the decoded string.
      Response.success(String(response.data, Charset.forName("UTF-8")), HttpHeaderParser.parseCacheHeaders(response))
    } catch (e: UnsupportedEncodingException) {
      // The fallback uses StringRequest's own parsing, which picks the charset from the headers.
      super.parseNetworkResponse(response)
    }
  }
}
