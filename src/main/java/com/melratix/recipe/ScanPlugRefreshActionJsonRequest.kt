/*
 * Volley JSON request for plug registration that attaches a bearer access token and a JSON content
 * type to the outgoing call.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication

import java.util.HashMap

import org.json.JSONObject

class ScanPlugRefreshActionJsonRequest(
  private val refreshAction: ScanPlugRefreshAction,
  private val jsonObject: JSONObject,
  method: Int,
  url: String,
  body: JSONObject,
  listener: Response.Listener<JSONObject>,
  errorListener: Response.ErrorListener
) : JsonObjectRequest(method, url, body, listener, errorListener) {
  /**
   * Volley calls this when it sends the request, so the token is read from the session at that
   * moment rather than when the request object was built.
   */
  override fun getHeaders(): Map<String, String> {
    return HashMap<String, String>().apply {
      this["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
      this["Content-Type"] = "application/json"
    }
  }
}
