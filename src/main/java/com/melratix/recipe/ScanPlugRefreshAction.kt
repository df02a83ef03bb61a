/*
 * Runs as the token-refresh callback: parses the scan reply's data object, copies its four plug
 * fields into a JSON body and queues an authenticated POST that registers the plug under the
 * current device's did, routing the outcome to the JSON listeners.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

class ScanPlugRefreshAction(val responseListener: ScanActionScanPlugResponseListener, private val response: String) : () -> Unit {
  override fun invoke() {
    // A missing data object or field throws JSONException here, so nothing is queued and neither
    // listener runs.
    val plug = JSONObject(this.response).getJSONObject("data")

    val body = JSONObject().apply {
      this.put("searchAddress", plug.getInt("searchAddress"))
      this.put("mac", plug.getString("mac"))
      this.put("electType", plug.getString("electType"))
      this.put("functionType", plug.getInt("functionType"))
    }

    val request = ScanPlugRefreshActionJsonRequest(
      this,
      body,
      Request.Method.POST,
      String.format("https://api.plug-service.example/prod/ir-devices/%s/plugs", this.responseListener.request.scanAction.dialog.activity.deviceModel.did),
      body,
      ScanPlugJsonResponseListener(this),
      ScanPlugJsonErrorListener(this)
    )

    // The 20-second timeout with zero retries means a timeout is reported once to
    // ScanPlugJsonErrorListener.
    request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

    RecipeApplication.requestQueue.add(request)
  }
}
