/*
 * Volley string request used for the humidifier appliance delete. Every send carries a bearer
 * token and a JSON content type, and each reply body is decoded as UTF-8. It keeps the
 * DeleteDialogRefreshLambda it was built with as its public lambda property.
 */
package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class ApplianceHumidActivityDeleteStringRequest(val lambda: DeleteDialogRefreshLambda, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener)
    : StringRequest(method, url, listener, errorListener)
{
    /**
     * The token is read from the application's session each time Volley asks for headers.
     */
    override fun getHeaders(): Map<String, String>
    {
        val params = HashMap<String, String>()
        params["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
        params["Content-Type"] = "application/json"
        return params
    }

    /**
     * The body is decoded as UTF-8 regardless of the response charset, while cache metadata is
     * parsed from the headers.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<String>
    {
        return try
        {
            val utf8String = String(response.data, Charset.forName("UTF-8"))
            Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response))
        }
        catch (e: UnsupportedEncodingException)
        {
            super.parseNetworkResponse(response)
        }

    }
}
