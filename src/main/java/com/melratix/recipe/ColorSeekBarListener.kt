/*
 * Sends a color command for a light when the user releases the color seek bar, then brings local
 * state in line with the result. onStopTrackingTouch shows the progress indicator and, inside the
 * callback given to RecipeApplication.refreshToken, builds a JSON body from the activity's
 * deviceModel and the seek bar. It posts that body through the shared Volley queue with a bearer
 * token. A 200 ResponseStatus writes the updated contents to the local device table, while a
 * non-200 status or a network error restores the seek bar and shows a toast. Every path ends with
 * activity.refreshByServer().
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSeekBar
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import java.util.HashMap
import org.json.JSONObject

internal class ColorSeekBarListener(private val activity: LightDetailActivity) : SeekBar.OnSeekBarChangeListener {

    /**
     * Left empty so dragging sends nothing; only releasing the thumb starts a request.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        activity.showInfinityProgress()
        RecipeApplication.refreshToken {
            val json = JSONObject()
            // nodeId is added only when the activity is not showing a hub, so for a hub the body
            // names the device by wifiId alone.
            json.put("wifiId", activity.deviceModel.hid)
            if (!activity.hub) {
                json.put("nodeId", activity.deviceModel.did)
            }
            // contentJson holds the device's stored contents; the success path changes it and
            // writes it back whole, so keys not touched here are kept.
            val contentJson = JSONObject(activity.deviceModel.contents)
            // Without a non-null yellowValue nothing is sent; the screen is only reloaded.
            if (contentJson.has("yellowValue") && !contentJson.isNull("yellowValue")) {
                // Captured before sending so both failure paths can move the seek bar back to the
                // last stored value.
                val storedYellowValue = contentJson.getInt("yellowValue")

                if (contentJson.getInt("colorType") == 2) {
                    // The color string is "255 minus progress, progress, 0", so progress 55 gives
                    // "200,55,0". Other colorType values send no color, and values other than 2 or
                    // 3 send no control key.
                    json.put(
                        "color",
                        (255 - activity.findViewById<AppCompatSeekBar>(R.id.color).progress).toString() + "," + activity.findViewById<AppCompatSeekBar>(R.id.color).progress.toString() + "," + "0"
                    )
                    json.put("control", "colorTemp")
                } else if (contentJson.getInt("colorType") == 3) {
                    json.put("control", "rgb")
                }
                json.put("functionType", contentJson.getInt("functionType"))
                json.put("address", activity.deviceModel.address)
                val jsonRequest = object : JsonObjectRequest(
                    Request.Method.POST, "https://api.smartlight.example/prod/control/zb",
                    json, Response.Listener { response ->
                        if (response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
                            val contentValues = ContentValues()
                            // power is set to on for any colorType once the server reports 200.
                            contentJson.put("power", "on")
                            if (contentJson.getInt("colorType") == 2) {
                                contentJson.put("yellowValue", activity.findViewById<AppCompatSeekBar>(R.id.color).progress)
                                contentJson.put(
                                    "color",
                                    (255 - activity.findViewById<AppCompatSeekBar>(R.id.color).progress).toString() + "," + activity.findViewById<AppCompatSeekBar>(R.id.color).progress.toString() + "," + "0"
                                )
                            }
                            // Only the contents column is updated, on the row matched by the
                            // activity's hdx and ddx.
                            contentValues.put("contents", contentJson.toString())
                            activity.sqLiteDatabase.update(
                                "device",
                                contentValues,
                                "hdx = " + activity.hdx + " AND ddx = " + activity.ddx,
                                null
                            )
                        } else {
                            if (contentJson.getInt("colorType") == 2) {
                                activity.findViewById<AppCompatSeekBar>(R.id.color).progress = storedYellowValue
                            }
                            Toast.makeText(
                                activity,
                                activity.getString(R.string.toast_control_color_temperature_fail),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        // Runs after both outcomes, so the screen reloads whether or not the local
                        // row changed.
                        activity.refreshByServer()
                    }, Response.ErrorListener { error ->
                        if (contentJson.getInt("colorType") == 2) {
                            activity.findViewById<AppCompatSeekBar>(R.id.color).progress = storedYellowValue
                        }
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.toast_control_color_temperature_fail),
                            Toast.LENGTH_SHORT
                        ).show()
                        activity.refreshByServer()
                    }) {
                    // Volley calls this when it sends the request, so the token is read from
                    // RecipeApplication.cognitoUserSession at that moment.
                    override fun getHeaders(): Map<String, String> {
                        val headers = HashMap<String, String>()
                        headers["Authorization"] =
                                "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                        headers["Content-Type"] = "application/json"
                        return headers
                    }
                }
                // A 20000 ms timeout with zero retries gives a slow server one attempt before the
                // error listener runs.
                jsonRequest.retryPolicy =
                        DefaultRetryPolicy(5000 * 4, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                RecipeApplication.requestQueue.add(jsonRequest)
            } else {
                activity.refreshByServer()
            }
        }
    }
}
