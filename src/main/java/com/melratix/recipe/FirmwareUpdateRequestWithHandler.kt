/*
 * Volley string request that sends bearer and JSON headers and carries a FirmwareUpdateListener
 * for whoever holds the request.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

/**
 * Same headers as FirmwareUpdateRequest, rebuilt per call from the current Cognito token, plus a
 * stored FirmwareUpdateListener.
 */
class FirmwareUpdateRequestWithHandler : StringRequest{

    /**
     * Assigned once in the constructor; nothing in this class calls it, so it is reached only
     * through this property.
     */
    val handler : FirmwareUpdateListener

    /**
     * handler comes first; the other four arguments pass to StringRequest unchanged.
     */
    constructor (
        handler : FirmwareUpdateListener,
        method: Int,
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener) : super(
        method,
        url,
        listener,
        errorListener
    ) {
        this.handler = handler
    }

    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String , String>()
        val accessToken = RecipeApplication.cognitoUserSession.accessToken
        headers["Authorization"] = "Bearer ${accessToken.jwtToken}"
        headers["Content-Type"] = "application/json"
        return headers;
    }
}
