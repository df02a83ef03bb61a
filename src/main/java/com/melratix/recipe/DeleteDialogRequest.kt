/*
 * Builds a Volley string request that sends a bearer token from the application's Cognito user
 * session and a JSON content type, then hands the response body to the listener as a UTF-8 string
 * along with Volley's cache headers. Callers supply the HTTP method, URL and listeners.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.Response.ErrorListener
import com.android.volley.Response.Listener
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class DeleteDialogRequest(private val confirm: ApplianceVacuumActivityDeleteDialogConfirmListener, method: Int, url: String?, listener: Listener<String>?, errorlistener: ErrorListener?)
    : StringRequest(method, url, listener, errorlistener) {

    /** Passing some request headers  */
    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        // The session is read each time Volley asks for headers, so the token sent is whatever the
        // shared session holds when the request goes out.
        val cognitoUserSession = RecipeApplication.cognitoUserSession
        val accessToken = cognitoUserSession.accessToken
        headers["Authorization"] = "Bearer " + accessToken.jwtToken
        headers["Content-Type"] = "application/json"

        return headers
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            // The body is always decoded as UTF-8, whatever charset the response's Content-Type
            // names, unlike StringRequest's default parsing.
            val utf8String = String(response.data, Charset.forName("UTF-8"))
            Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response))
        } catch (uee: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }

    }
}
