/*
 * Volley string request that sends the current Cognito session's access token as a bearer
 * Authorization header along with a JSON content type, and decodes response bodies as UTF-8. The
 * header map is rebuilt on each getHeaders call, so the token used is whatever the
 * application-wide session holds when Volley asks for headers.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.util.HashMap

open class DeviceStringRequest2 : StringRequest {
    override fun getHeaders(): Map<String, String> {
        val params = HashMap<String, String>()
        val accessToken = RecipeApplication.cognitoUserSession.accessToken
        params["Authorization"] = "Bearer " + accessToken.jwtToken
        params["Content-Type"] = "application/json"
        return params
    }

    /**
     * Decodes the body as UTF-8 and ignores any charset named in the response headers, while still
     * building the cache entry from those headers.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            Response.success(
                String(response.data, charset("UTF-8")),
                HttpHeaderParser.parseCacheHeaders(response)
            )
        } catch (e: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }
    }

    constructor(
        method: Int,
        url: String?,
        listener: Response.Listener<String>?,
        errorListener: Response.ErrorListener?
    ) : super(method, url, listener, errorListener) {
    }
}
