/*
 * This is the second step of the Wi-Fi change. Once the communication-id lookup succeeds, it posts
 * a change-ap command for the device. Depending on the reply, it then opens ChangeWifiActivity or
 * reports a failure. The lookup's body is never read; only its success starts the post. Both
 * failure paths show the same toast and call refreshByServer.
 */
package com.melratix.recipe

import android.content.Intent
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class ChangeWifiCommunicationIdResponseListener<T>(
    private val outer: ChangeWifiRefreshCallback
) : Response.Listener<String> {

    override fun onResponse(response: String?) {
        val jsonBody = JSONObject()
        val queue = RecipeApplication.requestQueue
        // The posted body holds only wifiId, set from the device's hid.
        jsonBody.put("wifiId", outer.outer.dialog.activity.deviceModel.hid)
        val jsonRequest = ChangeWifiApJsonRequest(
            this, jsonBody,
            Request.Method.POST,
            "https://api.lightapp.example/prod/wifibulb/change-ap",
            jsonBody,
            Response.Listener { jsonObject ->
                if (jsonObject.has("ResponseStatus") && (jsonObject.getInt("ResponseStatus") == 200 || jsonObject.getInt("ResponseStatus") == 480)) {
                    // This branch is reached only when ResponseStatus is present and equals 200 or
                    // 480. For example, a reply with ResponseStatus 500, or with no ResponseStatus
                    // at all, takes the else branch.
                    outer.outer.dialog.activity.dismissInfinityProgress()
                    val goToChangeWifi = Intent(outer.outer.context, ChangeWifiActivity::class.java)
                    goToChangeWifi.putExtra("hdx", outer.outer.dialog.activity.hdx)
                    goToChangeWifi.putExtra("ddx", outer.outer.dialog.activity.ddx)
                    goToChangeWifi.putExtra("bleName", outer.outer.dialog.activity.bleName)
                    // hdx, ddx and bleName are copied from the detail activity as extras, and the
                    // result comes back with request code 0.
                    outer.outer.dialog.activity.startActivityForResult(goToChangeWifi, 0)
                } else {
                    // The reply arrived but did not carry an accepted status, so the user sees the
                    // Wi-Fi failure toast and the activity reloads from the server.
                    Toast.makeText(outer.outer.dialog.activity, outer.outer.dialog.activity.getString(R.string.toast_change_wifi_fail), Toast.LENGTH_SHORT).show()
                    outer.outer.dialog.activity.refreshByServer()
                }
            },
            Response.ErrorListener {
                // Covers network or HTTP failure of the post, including a timeout after its single
                // attempt.
                Toast.makeText(outer.outer.dialog.activity, outer.outer.dialog.activity.getString(R.string.toast_change_wifi_fail), Toast.LENGTH_SHORT).show()
                outer.outer.dialog.activity.refreshByServer()
            })
        val socketTimeout = 20000//20 seconds, no retries
        // With zero retries, a post that times out is not resent, so this listener sends the
        // change-ap command at most once per lookup.
        val policy = DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        jsonRequest.retryPolicy = policy
        // The request goes to the app's one request queue.
        queue.add(jsonRequest)
    }
}
