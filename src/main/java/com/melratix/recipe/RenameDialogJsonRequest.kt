/*
 * A Volley JSON request that adds a bearer access token from RecipeApplication's Cognito session
 * and a JSON content type to its headers.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class RenameDialogJsonRequest :JsonObjectRequest{
    private var owner: RenameDialogSaveTask? = null
    private var jsonObject:JSONObject?=null
    /**
     * Volley asks for headers when it sends the request, so the token used is the one held at that
     * moment, not at construction.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        val token = RecipeApplication.cognitoUserSession.accessToken
        headers["Authorization"] = "Bearer ${token.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers
    }
    /**
     * owner and jsonObject are only stored here; the body that is sent is jsonRequest, passed to
     * the superclass.
     */
    constructor(owner: RenameDialogSaveTask, jsonObject:JSONObject,method: Int, url: String, jsonRequest: JSONObject, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : super(
        method, url, jsonRequest, listener, errorListener) {
        this.owner = owner
        this.jsonObject = jsonObject
    }
}
