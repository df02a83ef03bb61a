/*
 * Turns a brightness seek bar into a light control: the percentage label follows the thumb, and
 * releasing it posts a brightness command to the control endpoint. The command is built inside the
 * token refresh callback from the activity's device model and the bar's current position. A 200
 * status stores power on and the new brightness in the local device row; any other status or a
 * network error snaps the bar back to the stored brightness and shows a toast. Every outcome ends
 * with refreshByServer.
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

/**
 * Brightness on seekbar change listener class.
 */
class BrightnessSeekBarListener(private val activity: LightDetailActivity) :
    SeekBar.OnSeekBarChangeListener {

    /**
     * Runs for programmatic changes too, since fromUser is ignored, so the rollbacks in the
     * request callbacks also correct the label.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        activity.findViewById<TextView>(R.id.brightnessText).text =
            "$progress%"
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        activity.showInfinityProgress()

        RecipeApplication.refreshToken {
            val contents = JSONObject()
            contents.put("wifiId", activity.deviceModel.hid)

            // The node id is added only when hub is false; otherwise the wifi id alone addresses
            // the device.
            if (!activity.hub) {
                contents.put("nodeId", activity.deviceModel.did)
            }

            // Parsed copy of the stored device state: it supplies functionType, the brightness to
            // roll back to on failure, and the JSON written back on success.
            val devContents = JSONObject(activity.deviceModel.contents)

            /* Send the brightness as 8-bit, converted from the progress percentage. */
            val brightnessBar = activity.findViewById<AppCompatSeekBar>(R.id.brightness)
            // Progress is read from the view when the callback runs, scaled from 0–100 to 0–255
            // and rounded; for example 50 gives 50 / 100 * 255 = 127.5, rounded to 128.
            val brightness =
                (brightnessBar.progress.toFloat() / 100 * 255).roundToInt()
            contents.put("brightness", brightness)

            contents.put("control", "brightness")
            contents.put("functionType", devContents.getInt("functionType"))
            contents.put("address", activity.deviceModel.address)

            val controlObjectRequest = object : JsonObjectRequest(
                Request.Method.POST,
                "https://api.device-control.example/prod/control/zb",
                contents,
                Response.Listener { response ->
                    if (response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
                        // If the database is null or closed when the response arrives, the local
                        // write is skipped but the refresh below still runs.
                        if (activity.sqLiteDatabase != null && activity.sqLiteDatabase!!.isOpen) {
                            /* Update device power and brightness. */
                            val values = ContentValues()
                            devContents.put("power", "on")
                            devContents.put("brightness", brightness)
                            values.put("contents", devContents.toString())

                            activity.sqLiteDatabase!!.update(
                                "device",
                                values,
                                "hdx = ${activity.hdx} AND ddx = ${activity.ddx}",
                                null
                            )

                        }
                    } else {
                        // Converts the stored 0–255 value back to a percentage, for example 128 /
                        // 255 * 100 = 50.2, shown as 50.
                        brightnessBar.progress =
                            (devContents.getInt("brightness").toFloat() / 255 * 100).roundToInt()
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.toast_control_brightness_fail),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    /* Refresh. */
                    activity.refreshByServer()
                },
                Response.ErrorListener { error ->
                    brightnessBar.progress =
                        (devContents.getInt("brightness").toFloat() / 255 * 100).roundToInt()
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.toast_control_brightness_fail),
                        Toast.LENGTH_SHORT
                    ).show()

                    /* Refresh. */
                    activity.refreshByServer()
                }
            ) {
                // Evaluated when the request is sent, so the bearer token is read from the session
                // at that moment.
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = hashMapOf<String, String>()
                    headers["Authorization"] =
                        "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
                    headers["Content-Type"] = "application/json"
                    return headers
                }
            }

            // A 20 second timeout with zero retries, so a timed-out command is not re-sent and
            // goes straight to the error listener.
            controlObjectRequest.retryPolicy = DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

            RecipeApplication.requestQueue.add(controlObjectRequest)
        }
    }

}
