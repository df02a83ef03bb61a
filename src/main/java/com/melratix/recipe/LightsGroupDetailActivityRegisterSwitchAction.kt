/*
 * Registers a switch that the scan found. It copies four fields from the search response into the
 * allocation body shared through the search, then POSTs that body. Success and failure go to the
 * register success and error listeners, which reach the dialog again through responseListener. The
 * scan response listener passes it to RecipeApplication.refreshToken, which runs it as a
 * Function0.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class LightsGroupDetailActivityRegisterSwitchAction(
    val responseListener: ScanSwitchSearchResponseListener,
    private val response: JSONObject
) : Function0<Unit> {
    override fun invoke() {
        // Copies the found switch's data into the allocation body before registering it
        val dataJsonObject = response.getJSONObject("data")
        // The search's allocatedJsonObject is changed in place, and put replaces existing keys, so
        // a second run overwrites these four values.
        responseListener.search.allocatedJsonObject.put(
            "searchAddress",
            dataJsonObject.getInt("searchAddress")
        )
        responseListener.search.allocatedJsonObject.put(
            "mac",
            dataJsonObject.getString("mac")
        )
        responseListener.search.allocatedJsonObject.put(
            "electType",
            dataJsonObject.getString("electType")
        )
        responseListener.search.allocatedJsonObject.put(
            "functionType",
            dataJsonObject.getInt("functionType")
        )
        val request = LightsGroupDetailActivityRegisterSwitchRequest(
            this,
            Request.Method.POST,
            "https://api.lightgroup.example/prod/switches",
            responseListener.search.allocatedJsonObject,
            LightsGroupDetailActivityRegisterSwitchSuccessListener(this),
            LightsGroupDetailActivityRegisterSwitchErrorListener(this)
        )
        // The 20000 ms timeout with 0 retries means the registration is attempted once.
        request.retryPolicy =
            DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(request)
    }

}
