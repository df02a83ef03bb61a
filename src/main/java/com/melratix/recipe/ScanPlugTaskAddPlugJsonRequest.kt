package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

/**
 * Posts jsonRequest as the body. Headers are rebuilt on each call, so the token current at send
 * time is used.
 */
internal class ScanPlugTaskAddPlugJsonRequest(private val refreshAction: ScanPlugTaskRefreshAction, private val jsonObject: JSONObject,
    method: Int, url: String, jsonRequest: JSONObject,
    listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener):
    JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {

    override fun getHeaders(): HashMap<String, String> {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers
    }

}
