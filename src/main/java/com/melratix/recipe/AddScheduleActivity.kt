package com.melratix.recipe

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.model.DeviceModel
import com.melratix.recipe.model.LightsGroupModel
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONObject

class AddScheduleActivity : Activity() {

    private lateinit var scheduleModel: ScheduleModel

    private var colorType: Int = 0

    private var gidOrDid: String = ""
    private var deviceModel: MutableList<DeviceModel> = mutableListOf()
    private var lightsGroupModel: MutableList<LightsGroupModel> = mutableListOf()

    private lateinit var sqLiteDatabase: SQLiteDatabase

    private lateinit var progressDialog: ProgressDialog

    private lateinit var customTimePickerDialog: CustomTimePickerDialog



    private class DeviceStringRequest(
        method: Int,
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(method, url, listener, errorListener) {
        override fun getHeaders(): Map<String, String> {
            val params = HashMap<String, String>()
            // Read on every request rather than once, so a token renewed after construction is
            // still sent.
            val idToken = RecipeApplication.cognitoUserSession.accessToken
            params["Authorization"] = "Bearer " + idToken.jwtToken
            params["Content-Type"] = "application/json"
            return params
        }

        override fun parseNetworkResponse(response: NetworkResponse): Response<String> {

            return try {
                // The body is always decoded as UTF-8, whatever charset the response headers
                // declare.
                val utf8String = String(response.data, Charset.forName("UTF-8"))

                Response.success(
                    utf8String,
                    HttpHeaderParser.parseCacheHeaders(response)
                )

            } catch (e: UnsupportedEncodingException) {
                super.parseNetworkResponse(response)
            }


        }
    }



    private inner class DeleteScheduleClickListener(private val dialog: DeleteScheduleDialog) :
        View.OnClickListener {

        override fun onClick(v: View) {

            // The confirm dialog is closed before the progress indicator appears, so the two never
            // show at once.
            dialog.deleteScheduleDialog.dismiss()

            showInfinityProgress()

            // The request is built inside the refresh callback so that getHeaders reads the access
            // token after it has been renewed.
            RecipeApplication.refreshToken {

                val customerRequest1 = DeleteScheduleStringRequest(
                    com.android.volley.Request.Method.DELETE,
                    "https://prod.api.lighting-cloud.example/schedule/v1/" + scheduleModel.sid,
                    DeleteScheduleResponseListener(this), Response.ErrorListener {

                        dismissInfinityProgress()

                        if (it is TimeoutError) {

                            Toast.makeText(
                                this@AddScheduleActivity,
                                getString(R.string.toast_schedule_delete_fail),
                                Toast.LENGTH_SHORT
                            )
                                .show()

                        } else if (it.networkResponse != null && it.networkResponse.data.isNotEmpty() && String(it.networkResponse.data).contains("device not exist")) {

                            Toast.makeText(
                                this@AddScheduleActivity,
                                getString(R.string.toast_not_found_schedule),
                                Toast.LENGTH_SHORT
                            ).show()

                            finish()

                        } else {

                            Toast.makeText(
                                this@AddScheduleActivity,
                                getString(R.string.toast_delete_schedule_fail),
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                    }
                )

                // Uses a 20 second timeout with no retries, so a slow DELETE is reported as failed
                // rather than sent again.
                customerRequest1.retryPolicy =
                    DefaultRetryPolicy(20000, 0, 1.0f)

                Volley.newRequestQueue(this@AddScheduleActivity).add(customerRequest1)

            }
        }
    }



    private inner class RefreshByDatabaseRunnable(
        private val type: String,
        private val contents: JSONObject
    ) : Runnable {
        override fun run() {

            // group 인 경우, light 인 경우, 그 외의 경우

            if (type == "group") {
                val groupIndex = lightsGroupModel.indexOfFirst {
                    it.gid == gidOrDid
                }
                if (groupIndex >= 0) {
                    val model = lightsGroupModel[groupIndex]

                    val lightsGroupContents = JSONObject(model.contents)

                    // An explicit functionColor overrides the member devices: "none" means single
                    // color (1), any other value means two-color (2).
                    if (lightsGroupContents.has("functionColor")) {
                        colorType =
                            if (lightsGroupContents.getString("functionColor") == "none") 1 else 2
                    } else {
                        // The stored didList is bare JSON array text, so it is wrapped as the
                        // value of a "data" key to be parsed as an object and then pulled back
                        // out. Ids missing from deviceModel are skipped.
                        val didList =
                            JSONObject(org.json.JSONTokener("{data:" + model.didList + "}")).get(
                                "data"
                            ) as JSONArray

                        var tempColorType = 0

                        for (i in 0 until didList.length()) {
                            val index = deviceModel.indexOfFirst { it.did == didList[i] }
                            if (index >= 0) {
                                val deviceContents =
                                    JSONObject(deviceModel[index].contents)
                                val temp = deviceContents.getInt("colorType")
                                // Keeps the smallest nonzero colorType among member devices, with
                                // 0 meaning none seen yet. Members reporting 2, 1 and 2 give 1, so
                                // a group is treated as two-color only when every known member is.
                                if (tempColorType == 0 || tempColorType > temp) tempColorType = temp
                            }
                        }

                        // Stays 0 when no member device is found in deviceModel.
                        colorType = tempColorType
                    }
                }

                // Clicking the tab first switches the list to groups, so the matching radio button
                // can be found by its "group <gid>" tag. It may be absent, hence the null-safe
                // check.
                findViewById<FrameLayout>(R.id.groupCon).callOnClick()

                val rb =
                    findViewById<LinearLayout>(R.id.groupRadioListCon).findViewWithTag<RadioButton>("group " + gidOrDid)
                rb?.isChecked = true

            } else if (type == "hub" || type == "node") {
                val index = deviceModel.indexOfFirst { it.did == gidOrDid }
                if (index >= 0) {
                    colorType = JSONObject(deviceModel[index].contents).getInt("colorType")
                }

                findViewById<FrameLayout>(R.id.lightsCon).callOnClick()

                // Device radio buttons are tagged "<type> <did>", for example "hub <did>".
                val rb =
                    findViewById<LinearLayout>(R.id.lightsRadioListCon).findViewWithTag<RadioButton>(
                        "$type $gidOrDid"
                    )
                rb?.isChecked = true

            } else {
                // Contents carrying a yellowValue belong to a two-color target, which is why the
                // extra color controls are shown only for 2.
                colorType = if (contents.has("yellowValue")) 2 else 1

                if (colorType == 2) {
                    findViewById<FrameLayout>(R.id.colorCon).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.colorCon2).visibility = View.VISIBLE
                } else {
                    findViewById<FrameLayout>(R.id.colorCon).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.colorCon2).visibility = View.GONE
                }

                findViewById<FrameLayout>(R.id.groupCon).callOnClick()
            }

        }
    }

    private inner class RefreshByDatabaseDeviceListener(
        private val did: String,
        private val contents: JSONObject,
        private val radioButton: RadioButton
    ) :
        View.OnClickListener {

        override fun onClick(v: View) {

            // The target and colorType are updated even when another tab is active. The radio
            // button is only checked when its own tab is selected.
            gidOrDid = did
            colorType = contents.getInt("colorType")

            val f = findViewById<FrameLayout>(R.id.lightsCon)
            if (f.isSelected) {
                radioButton.isChecked = true
            }
        }
    }

    private inner class RefreshByDatabaseGroupListener(
        private val gid: String,
        private val contents: JSONObject,
        private val didList: JSONArray,
        private val radioButton: RadioButton
    ) :
        View.OnClickListener {

        override fun onClick(v: View) {

            // Uses the same colorType rule as the group branch of RefreshByDatabaseRunnable:
            // functionColor first, otherwise the smallest member colorType.
            gidOrDid = gid
            if (contents.has("functionColor")) {
                colorType = if (contents.getString("functionColor") == "none") 1 else 2
            } else {
                var tempColorType = 0

                for (i in 0 until didList.length()) {
                    val index = deviceModel.indexOfFirst { it.did == didList[i] }
                    if (index >= 0) {
                        val deviceContents = JSONObject(deviceModel[index].contents)
                        val temp = deviceContents.getInt("colorType")
                        if (tempColorType == 0 || tempColorType > temp) tempColorType = temp
                    }
                }

                colorType = tempColorType
            }

            val f = findViewById<FrameLayout>(R.id.groupCon)
            if (f.isSelected) {
                radioButton.isChecked = true
            }
        }
    }

    private inner class ConfigurationChangeRunnable : Runnable {
        override fun run() {

            // Dialogs must be created and shown on the main thread, and this runnable may be
            // posted from elsewhere.
            runOnUiThread {
                customTimePickerDialog = CustomTimePickerDialog(this@AddScheduleActivity)
                customTimePickerDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                customTimePickerDialog.ownerActivity = this@AddScheduleActivity

                if (!customTimePickerDialog.isShowing)
                    customTimePickerDialog.show()
            }

        }
    }

    
}
