package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

open class ScanSwitchRequest(private val action: LightDetailActivity.StartScanSwitch, private val allocatedJsonObject: JSONObject,
                         method: Int, url: String, jsonRequest: JSONObject, listener: Response.Listener<JSONObject>,
                         // Supply an error listener. This is a listener defined inside Response.java
                         // and can notify us if something goes wrong with the transmission
                         errorListener: Response.ErrorListener) :
    JsonObjectRequest(method, url,
        jsonRequest, listener, errorListener) {
    /**
     * The token is read from the current session each time headers are built, so the bearer value
     * is the one live at send time. JSON content type matches the body.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        val accessToken = RecipeApplication.cognitoUserSession.accessToken
        params["Authorization"] = "Bearer ${accessToken.jwtToken}"
        params["Content-Type"] = "application/json"
        return params
    }
}
