package com.melratix.recipe

import android.content.ContentValues
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoAccessToken
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.nio.charset.Charset
import java.util.HashMap

class ApplianceProjectorActivity {

    private inner class RefreshResponseListener : Response.Listener<String?> {
        override fun onResponse(response: String?) {
            // Without an initialized, open database the response is dropped; the failure toast is
            // shown and the screen is closed instead.
            if (this@ApplianceProjectorActivity::sqLiteDatabase.isInitialized && sqLiteDatabase.isOpen) {
                val contentValues = ContentValues()

                /**
                 * name 이 없으면 unknown_name 을, plug 가 없으면 빈 객체("{}")를 저장한다.
                 * contents 의 aid 와 controls 는 응답 값으로 덮어쓴다.
                 */
                val data = JSONObject(response)
                // The data object must hold address, irId, controls and connectivity, because the
                // get calls throw JSONException when a key is missing; only name and plug are
                // optional.
                val json = data.getJSONObject("data")
                contentValues.put("address", json.getInt("address"))
                if (json.has("name")) {
                    contentValues.put("name", json.getString("name"))
                } else {
                    contentValues.put("name", getString(R.string.unknown_name))
                }
                // deviceModel.contents must parse as a JSON object, and every key other than aid
                // and controls is kept from the stored value.
                val previousJson = JSONObject(deviceModel.contents)
                previousJson.put("aid", json.getString("irId"))
                previousJson.put("controls", json.getJSONArray("controls"))
                contentValues.put("contents", previousJson.toString())
                contentValues.put("connectivity", json.getString("connectivity"))
                if (json.has("plug")) {
                    contentValues.put("addOn", json.getString("plug"))
                } else {
                    contentValues.put("addOn", "{}")
                }
                sqLiteDatabase!!.update(
                    "device",
                    contentValues,
                    "hdx = $hdx AND ddx = $ddx",
                    null
                )

                // The row is reread after the update so the screen shows what was just stored, and
                // then the progress is dismissed.
                refreshByDatabase()
                dismissInfinityProgress()
            } else {
                dismissInfinityProgress()
                Toast.makeText(
                    this@ApplianceProjectorActivity,
                    getString(R.string.toast_refresh_appliance_fail),
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            }
        }
    }

    private inner class RefreshStringRequest(
        method: Int,
        url: String?,
        listener: Response.Listener<String?>?,
        errorListener: Response.ErrorListener?
    ) : StringRequest(
        method, url, listener, errorListener
    ) {
        override fun getHeaders(): MutableMap<String, String> {
            val headers = HashMap<String, String>()
            /**
             * Authorization 필드에 토큰 내용 straight over
             */
            val cognitoAccessToken =
                RecipeApplication.cognitoUserSession.getAccessToken()
            // The access token is read each time Volley builds the headers, not when the request
            // object is created.
            headers["Authorization"] = "Bearer " + cognitoAccessToken.jwtToken
            headers["Content-Type"] = "application/json"
            return headers
        }

        override fun parseNetworkResponse(response: NetworkResponse): Response<String?> {
            return try {
                // The body is always decoded as UTF-8, whatever charset the response headers name.
                val temp =
                    String(response.data, Charset.forName("UTF-8"))
                Response.success(
                    temp,
                    HttpHeaderParser.parseCacheHeaders(response)
                )
            } catch (e: UnsupportedEncodingException) {
                // This falls back to StringRequest's own decoding, which takes the charset from
                // the response headers.
                super.parseNetworkResponse(response)
            }
        }
    }

    private inner class RenameDialog(context: Context) {
        private inner class ShowSoftInputRunnable : Runnable {
            override fun run() {
                inputMethodManager.showSoftInput(
                    findViewById<View>(R.id.nameEdit),
                    0
                )
            }
        }

        private inner class RenameClickListener(private val context: Context) : View.OnClickListener {
            override fun onClick(view: View) {
                val name = findViewById<EditText>(R.id.nameEdit)
                // Only the blank check uses the trimmed text; the name sent to the server keeps
                // any leading and trailing spaces.
                if (name.text.trim().isEmpty()) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.toast_register_appliance_name),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // The progress shown here is dismissed on validation failure or a validation
                    // network error.
                    showInfinityProgress()
                    val name_string = findViewById<EditText>(R.id.nameEdit).text.toString()
                    inputMethodManager.hideSoftInputFromWindow(
                        findViewById<EditText>(R.id.nameEdit).windowToken,
                        0
                    )


                    /**
                     * 이름 규칙 검증을 통과하면 friendlyName 변경을 요청한다
                     */
                    RecipeApplication.refreshToken {
                        // The same data object is sent for validation and, with irDevId added, for
                        // the update, so the friendlyName in both requests is the same.
                        val data =
                            JSONObject()
                        data.put("friendlyName", name_string)
                        val getJsonObject = object : JsonObjectRequest(
                                Request.Method.POST,
                                "https://api.vendor.example/prod/system/alexa-naming-rule-validation",
                                data,
                                object : Response.Listener<JSONObject> {
                                    public override fun onResponse(response: JSONObject) {
                                        // Success is read from ResponseStatus in the body, so an
                                        // HTTP success whose body has a different or absent
                                        // ResponseStatus takes the rejection branch.
                                        if(response.has("ResponseStatus") && response.getInt("ResponseStatus")==HttpURLConnection.HTTP_OK) {
                                            // The dialog closes before the update request is sent,
                                            // so an update failure is reported only by a toast.
                                            this@RenameDialog.renameDialog.dismiss()

                                            data.put(
                                                "irDevId",
                                                deviceModel.did
                                            )


                                            val getJsonObject : JsonObjectRequest = object : JsonObjectRequest(
                                                Request.Method.POST,
                                                "https://api.vendor.example/prod/irdev/update-friendlyname",
                                                data,
                                                object : Response.Listener<JSONObject> {
                                                    public override fun onResponse(response: JSONObject) {
                                                        if(response.has("ResponseStatus") && response.getInt("ResponseStatus")==HttpURLConnection.HTTP_OK) {
                                                            val contentValues = ContentValues()
                                                            // Only the name column changes locally, and only
                                                            // after the server confirms the update.
                                                            contentValues.put("name", name_string)
                                                            sqLiteDatabase!!.update(
                                                                "device",
                                                                contentValues,
                                                                "hdx = " + hdx + " " + "AND ddx = " + ddx,
                                                                null
                                                            )
                                                            // deviceModel.name still holds the previous name
                                                            // here, so the message shows old and new names, for
                                                            // example "TV" and "Living TV".
                                                            val msg = java.lang.String.format(
                                                                context.getString(R.string.toast_add_device_appliance_rename_success),
                                                                deviceModel.name,
                                                                name_string
                                                            )
                                                            Toast.makeText(
                                                                context,
                                                                msg,
                                                                Toast.LENGTH_SHORT
                                                            ).show()
                                                        } else {
                                                            Toast.makeText(
                                                                this@ApplianceProjectorActivity,
                                                                getString(R.string.toast_rename_fail),
                                                                Toast.LENGTH_SHORT
                                                            ).show()
                                                        }
                                                        // The refresh from the server runs on both success
                                                        // and rejection, so local data is reloaded either
                                                        // way.
                                                        refreshByServer()
                                                    }
                                                },
                                                object : Response.ErrorListener {
                                                    public override fun onErrorResponse(error: VolleyError) {
                                                        Toast.makeText(
                                                            this@ApplianceProjectorActivity,
                                                            getString(R.string.toast_rename_fail),
                                                            Toast.LENGTH_SHORT
                                                        ).show()
                                                        refreshByServer()
                                                    }
                                                }
                                            ) {
                                                public override fun getHeaders(): MutableMap<String, String> {
                                                    val headers = HashMap<String, String>()
                                                    val cognitoTokens: CognitoAccessToken = RecipeApplication.cognitoUserSession.getAccessToken()
                                                    headers.put("Authorization", "Bearer " + cognitoTokens.jwtToken)
                                                    headers.put("Content-Type", "application/json")
                                                    return headers
                                                }
                                            }
                                            // A 20000 ms timeout with 0 retries sends each POST
                                            // once; the backoff multiplier of 1 has no effect
                                            // without retries.
                                            getJsonObject.setRetryPolicy(DefaultRetryPolicy(20000, 0, 1f))
                                            // Each request gets a newly created request queue.
                                            Volley.newRequestQueue(
                                                this@ApplianceProjectorActivity
                                            ).add(getJsonObject)
                                        } else {
                                            // A rejected name is cleared from the field and focus
                                            // is removed, while the dialog stays open for another
                                            // try.
                                            findViewById<EditText>(R.id.nameEdit).setText("")
                                            if(findViewById<EditText>(R.id.nameEdit).hasFocus())
                                                findViewById<EditText>(R.id.nameEdit).clearFocus()
                                            dismissInfinityProgress()
                                            if(response.has("errorMessage")) {
                                                val e = response.getString("errorMessage")
                                                // The reason is found by substring match on
                                                // errorMessage; "Exist" shows the duplicate name
                                                // message and returns, so the second check is
                                                // skipped.
                                                if(e.contains("Exist")) {
                                                    Toast.makeText(
                                                        context,
                                                        context.getString(R.string.message_error_overlap_name),
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                    return
                                                }
                                            }
                                            if(response.has("errorMessage")) {
                                                val e = response.getString("errorMessage")
                                                // "not allows" shows the unavailable name message;
                                                // any other message, or none, shows no toast.
                                                if(e.contains("not allows")) {
                                                    Toast.makeText(
                                                        context,
                                                        context.getString(R.string.message_error_not_available_name),
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                }
                                            }
                                        }
                                    }
                                },
                                object : Response.ErrorListener {
                                    // A network error during validation clears the field and shows
                                    // the generic failure toast; the dialog stays open and no
                                    // update is sent.
                                    override fun onErrorResponse(error: VolleyError) {
                                        val name =
                                            findViewById<EditText>(R.id.nameEdit)
                                        name.setText(null)
                                        dismissInfinityProgress()
                                        Toast.makeText(
                                            context,
                                            context.getString(R.string.toast_rename_fail),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                        ) {
                            public override fun getHeaders(): MutableMap<String, String> {
                                val headers = HashMap<String, String>()
                                val cognitoTokens: CognitoAccessToken = RecipeApplication.cognitoUserSession.getAccessToken()
                                headers.put("Authorization", "Bearer " + cognitoTokens.jwtToken)
                                headers.put("Content-Type", "application/json")
                                return headers
                            }
                        }


                        // The validation POST also gets a 20 s timeout and no retries.
                        getJsonObject.setRetryPolicy(DefaultRetryPolicy(20000, 0, 1f))
                        Volley.newRequestQueue(context).add(getJsonObject)
                    }

                }
            }
        }
    }

}
