/*
 * Sends the brightness chosen on the detail screen's seek bar to the group control endpoint and
 * keeps the local copy in step. While the bar is dragged, only the percent label changes. On
 * release, a progress indicator is shown and a PUT is queued from the refreshToken callback. A 200
 * status writes the new value into the lightsGroup row, and any failure puts the bar back to the
 * stored value and shows a toast.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSeekBar
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject
import kotlin.math.roundToInt

class BrightnessSeekListener(private val activity: LightsGroupDetailActivity) : SeekBar.OnSeekBarChangeListener {
    /**
     * Runs on every progress change, including ones set from code, so resetting the bar after a
     * failure also rewrites the label.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        val toHideZero = activity.findViewById<TextView>(R.id.brightnessText)
        toHideZero.text = "${progress}%"
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // no impl
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        activity.showInfinityProgress()

        RecipeApplication.refreshToken {
            val params = JSONObject()

            // A snapshot of the stored contents taken before sending: the success path writes the
            // new brightness into it, and the failure paths read the old brightness from it.
            val contents = JSONObject(activity.lightsGroupModel.contents)

            val brightnessSeekBar = activity.findViewById<AppCompatSeekBar>(R.id.brightness)
            // seek bar percentage (0-100) scaled to the 0-255 brightness range
            val brightness = (((brightnessSeekBar.progress.toFloat() / 100) * 255)).roundToInt()

            // The scaled value is what gets sent; for example, progress 50 gives 50/100*255 =
            // 127.5, which rounds to 128.
            params.put("brightness", brightness)

            // Success depends on a ResponseStatus field in the JSON body, and a missing field or
            // any value other than 200 takes the failure branch; transport and HTTP errors reach
            // the ErrorListener instead.
            val request = object: JsonObjectRequest(Request.Method.PUT, "https://api.lights.example/prod/groups/${activity.gid}/control", params,
                Response.Listener { response ->
                    // 3. Check if request was success
                    if (response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
                        // 4-1. success(200)
                        // update internal data
                        if (activity.sqLiteDatabase != null && activity.sqLiteDatabase!!.isOpen) {
                            val newValues = ContentValues()
                            contents.put("brightness", brightness)
                            newValues.put("contents", contents.toString())

                            // Replaces the whole contents JSON of the row that matches the
                            // activity's hdx and gdx with the snapshot plus the new brightness.
                            activity.sqLiteDatabase!!.update("lightsGroup",
                                newValues, "hdx = ${activity.hdx} AND gdx = ${activity.gdx}", null)
                        }
                    }
                    else {
                        // 4-2. fail
                        val brightnessSeekBar = activity.findViewById<AppCompatSeekBar>(R.id.brightness)
                        // Converts the stored 0-255 value back to a percentage; for example, 128
                        // gives 128/255*100 = 50.2, which rounds to 50.
                        brightnessSeekBar.progress = ((contents.getInt("brightness").toFloat() / 255) * 100).roundToInt()

                        // 5. Alert fail
                        Toast.makeText(activity, activity.getString(R.string.toast_control_brightness_fail), Toast.LENGTH_SHORT).show()
                    }

                    activity.refreshByServer()
                },
                Response.ErrorListener { _ ->
                    val brightnessSeekBar = activity.findViewById<AppCompatSeekBar>(R.id.brightness)
                    brightnessSeekBar.progress = ((contents.getInt("brightness").toFloat() / 255) * 100).roundToInt()

                    Toast.makeText(activity, activity.getString(R.string.toast_control_brightness_fail), Toast.LENGTH_SHORT).show()

                    activity.refreshByServer()
                }
            ) {
                override fun getHeaders(): MutableMap<String, String> {
                    val headers: MutableMap<String, String> = HashMap()
                    val accessToken = RecipeApplication.cognitoUserSession.accessToken
                    val auth = "Bearer ${accessToken.jwtToken}"
                    headers["Authorization"] = auth
                    headers["Content-Type"] = "application/json"
                    return headers
                }
            }

            // A 20-second timeout with zero retries means a slow or lost response is reported once
            // through the ErrorListener and the PUT is not resent.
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
