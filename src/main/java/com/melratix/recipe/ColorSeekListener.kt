/*
 * Sends the color seek bar position to the group control endpoint as a three-part color string,
 * using the same release, token refresh and PUT flow as the brightness listener. The request is
 * built only when the stored contents hold a non-null yellowValue. A 200 status writes the bar's
 * position into the row's yellowValue. Any failure restores the bar to the stored value and shows
 * a toast, and each sent request ends with refreshByServer().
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
import org.json.JSONObject

class ColorSeekListener(private val activity: LightsGroupDetailActivity) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // no impl
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // no impl
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        activity.showInfinityProgress()

        RecipeApplication.refreshToken {
            val params = JSONObject()

            val contents = JSONObject(activity.lightsGroupModel.contents)

            // If yellowValue is missing or null, no request is queued, so no response handler runs
            // and refreshByServer() is not called from here.
            if (contents.has("yellowValue") && !contents.isNull("yellowValue")){
                // This value is kept in seek bar units, so the failure paths assign it to progress
                // directly without scaling.
                val originalYellowValue = contents.getInt("yellowValue")
                val extractToARGBcode = 255 - activity.findViewById<AppCompatSeekBar>(R.id.color).progress

                // The string is "255 - progress, progress, 0"; for example, progress 100 gives
                // "155,100,0".
                params.put("color", "$extractToARGBcode,${activity.findViewById<AppCompatSeekBar>(R.id.color).progress},0")

                // Success requires a ResponseStatus of 200 in the body, and anything else, or a
                // Volley error, restores the bar.
                val request = object: JsonObjectRequest(Request.Method.PUT, "https://api.lights.example/prod/groups/${activity.gid}/control", params,
                    Response.Listener { response ->
                        // 3. Check if request was success
                        if (response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
                            // 4-1. success(200)
                            // update internal data

                            if (activity.sqLiteDatabase != null && activity.sqLiteDatabase!!.isOpen) {
                                val newValues = ContentValues()
                                // The progress is read again when the response arrives, so this
                                // stores the bar's position at that moment rather than the value
                                // that was sent.
                                contents.put("yellowValue", activity.findViewById<AppCompatSeekBar>(R.id.color).progress)
                                newValues.put("contents", contents.toString())

                                // Replaces the whole contents JSON of the row that matches the
                                // activity's hdx and gdx.
                                activity.sqLiteDatabase!!.update("lightsGroup",
                                    newValues, "hdx = ${activity.hdx} AND gdx = ${activity.gdx}", null)
                            }
                        }
                        else {
                            // 4-2. fail
                            activity.findViewById<AppCompatSeekBar>(R.id.color).progress = originalYellowValue

                            // 5. Alert fail
                            Toast.makeText(activity, activity.getString(R.string.toast_control_color_temperature_fail), Toast.LENGTH_SHORT).show()
                        }

                        activity.refreshByServer()
                    },
                    Response.ErrorListener { _ ->
                        activity.findViewById<AppCompatSeekBar>(R.id.color).progress = originalYellowValue

                        Toast.makeText(activity, activity.getString(R.string.toast_control_color_temperature_fail), Toast.LENGTH_SHORT).show()

                        activity.refreshByServer()
                    }
                ){
                    override fun getHeaders(): MutableMap<String, String> {
                        val headers: MutableMap<String, String> = HashMap()
                        val accessToken = RecipeApplication.cognitoUserSession.accessToken
                        val auth = "Bearer ${accessToken.jwtToken}"
                        headers["Authorization"] = auth
                        headers["Content-Type"] = "application/json"
                        return headers
                    }
                }

                // A 20-second timeout with no retries means the PUT is sent only once.
                request.retryPolicy = DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
                // The request goes to the app's one request queue.
                RecipeApplication.requestQueue.add(request)
            }
        }
    }
}
