/*
 * Validates a light's friendly name and, if it is accepted, starts registration. After a non-blank
 * check and a token refresh, the name is posted for naming-rule validation. The response is acted
 * on only while page_4 is still displayed. On success the flipper moves to page_5 and a polling
 * timer starts. Registration then goes one of three ways: a Zigbee JSON request, a single BLE node
 * command, or a sequence of BLE messages carrying the hub, product and gateway ids. On rejection
 * or a network error the name field is cleared and a toast is usually shown.
 */
package com.melratix.recipe

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customListener.OnSingleClickListener
import com.melratix.recipe.model.BLEWriteModel
import org.json.JSONObject

internal class SaveNameListener(private val activity: AddLightActivity) : OnSingleClickListener() {

    override fun onSingleClick(v: View?) {
        with(activity) {
            // Because of trim(), a name made only of whitespace is rejected too; no progress is
            // shown and no request is made.
            if (findViewById<EditText>(R.id.nameEdit).text.trim().isEmpty()) {
                Toast.makeText(activity, getString(R.string.toast_register_light_name), Toast.LENGTH_SHORT).show()
                return
            }

            // The listeners below dismiss this progress in each outcome, but only if page_4 is
            // still displayed when the reply arrives.
            showInfinityProgress()

            // The name is read and the request is built inside the callback given to refreshToken,
            // not at click time.
            RecipeApplication.refreshToken {
                // Stored on the activity; the Zigbee branch reuses it in the registration JSON.
                friendlyName = findViewById<EditText>(R.id.nameEdit).text.toString()
                inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.nameEdit).getWindowToken(), 0)
                val nativeCommand = JSONObject()
                nativeCommand.put("friendlyName", friendlyName)
                // The same nativeCommand object fills both JSONObject arguments. Its body holds
                // only friendlyName, for example {"friendlyName":"Kitchen"}.
                val signedRequest = NamingRuleRequest(
                    this,
                    nativeCommand,
                    Request.Method.POST,
                    "https://api.vendor.example/prod/system/alexa-naming-rule-validation",
                    nativeCommand,
                    Response.Listener { response ->
                        if (findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild == findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(findViewById(R.id.page_4))) {
                            // Success needs a ResponseStatus key equal to 200. A missing key or
                            // any other value, such as 400, goes to the rejection branch.
                            if (response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
                                // page_5 opens in its in-progress state: back filter shown, title
                                // 5_1, spinner visible and fail icon hidden.
                                findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild = findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(findViewById(R.id.page_5))
                                findViewById<View>(R.id.back_5Filter).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.registerTitle).text = getString(
                                    R.string.message_add_light_page_5_1
                                )
                                findViewById<ProgressBar>(R.id.registerProgress).visibility = View.VISIBLE
                                findViewById<ImageView>(R.id.registerFail).visibility = View.GONE
                                dismissInfinityProgress()

                                // Any earlier registration timer is cancelled before it is
                                // replaced, so this listener does not leave two of them running.
                                if (registerTimer != null) {
                                    registerTimer!!.cancel()
                                }
                                /** 　登録ステータスのポーリングの間隔とリトライ回数を指定 */
                                registerTimer = AddLightProgressTimer(this, 10000L, 75L).start()
                                // The polling timer is already running here. It is cancelled when
                                // zigbeeData is empty and the page switches to the failure view.
                                if (zigbee) {
                                    if (zigbeeData == "") {
                                        registerTimer!!.cancel()
                                        // The failure state reverses the setup above: filter and
                                        // spinner hidden, fail icon shown, title 5_2. The name
                                        // field is cleared, so the user must type the name again.
                                        findViewById<View>(R.id.back_5Filter).visibility = View.GONE
                                        findViewById<TextView>(R.id.registerTitle).text = getString(
                                            R.string.message_add_light_page_5_2
                                        )
                                        findViewById<ProgressBar>(R.id.registerProgress).visibility = View.GONE
                                        findViewById<ImageView>(R.id.registerFail).visibility = View.VISIBLE
                                        findViewById<EditText>(R.id.nameEdit).setText(null)
                                        Toast.makeText(activity, getString(R.string.toast_add_lighting_fail), Toast.LENGTH_SHORT).show()
                                    } else {
                                        // zigbeeData must parse as a JSON object, or the
                                        // JSONObject constructor throws JSONException. put
                                        // replaces any existing friendlyName key.
                                        val json = JSONObject(zigbeeData)
                                        json.put("friendlyName", friendlyName)
                                        // The reply to this request is handled by
                                        // AddLightRegisterListener and AddLightErrorListener, not
                                        // by this class.
                                        val subBulbRegisterRequest = AddLightZigbeeJsonRequest(
                                            this,
                                            json,
                                            Request.Method.POST,
                                            "https://api.vendor.example/prod/wifibulb/sub-bulb-regist-mode/tail",
                                            json,
                                            AddLightRegisterListener<JSONObject>(this),
                                            AddLightErrorListener(this)
                                        )
                                        // A 20000 ms timeout with 0 retries, so the POST is sent
                                        // once and reports an error if no reply comes within 20 s.
                                        subBulbRegisterRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                                        RecipeApplication.requestQueue.add(subBulbRegisterRequest)
                                    }
                                } else {
                                    // Non-Zigbee registration goes over BLE by adding writes to
                                    // the peripheral's queue. If bleAddress has no queue, nothing
                                    // is sent and the polling timer keeps running.
                                    if (bleNode) {
                                        val blePeripheralSendModelQueue = bleCallbackManager.queueMap[bleAddress]
                                        if (blePeripheralSendModelQueue != null) {
                                            blePeripheralSendModelQueue.offer(BLEWriteModel(bluetoothGattHashMap[bleAddress]!!, "CMD014"))
                                        }
                                    } else {
                                        // All four null checks test the same local, so either all
                                        // four writes are queued or none are. They go in order:
                                        // MSG020 with hubId, MSG022 with productId, MSG023 with
                                        // gatewayId, then CMD023. Each message joins its prefix
                                        // and value with a carriage return.
                                        val blePeripheralSendModelQueue = bleCallbackManager.queueMap[bleAddress]
                                        if (blePeripheralSendModelQueue != null) {
                                            blePeripheralSendModelQueue.offer(BLEWriteModel(bluetoothGattHashMap[bleAddress]!!, "MSG020\r" + hubId))
                                        }
                                        if (blePeripheralSendModelQueue != null) {
                                            blePeripheralSendModelQueue.offer(BLEWriteModel(bluetoothGattHashMap[bleAddress]!!, "MSG022\r" + productId))
                                        }
                                        if (blePeripheralSendModelQueue != null) {
                                            blePeripheralSendModelQueue.offer(BLEWriteModel(bluetoothGattHashMap[bleAddress]!!, "MSG023\r" + gatewayId))
                                        }
                                        if (blePeripheralSendModelQueue != null) {
                                            blePeripheralSendModelQueue.offer(BLEWriteModel(bluetoothGattHashMap[bleAddress]!!, "CMD023"))
                                        }
                                    }
                                }
                            } else {
                                // Rejection clears the name field and hides the progress before a
                                // toast is chosen.
                                findViewById<EditText>(R.id.nameEdit).setText(null)
                                dismissInfinityProgress()
                                // errorMessage is matched by substring. "Exist" shows the
                                // duplicate-name toast and returns, and "not allows" shows the
                                // unavailable-name toast. Any other message, or none, shows no
                                // toast.
                                if(response.has("errorMessage") && response.getString("errorMessage").contains("Exist")){
                                    Toast.makeText(activity, getString(R.string.message_error_overlap_name), Toast.LENGTH_SHORT).show()
                                    return@Listener
                                }

                                if(response.has("errorMessage") && response.getString("errorMessage").contains("not allows")){
                                    Toast.makeText(activity, getString(R.string.message_error_not_available_name), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    },
                    Response.ErrorListener { error ->
                        if (findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild == findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(findViewById(R.id.page_4))) {
                            // A network or HTTP error clears the name and hides the progress like
                            // a rejection, then shows the generic add-light failure toast. Again
                            // this happens only while page_4 is displayed.
                            findViewById<EditText>(R.id.nameEdit).setText(null)
                            dismissInfinityProgress()
                            Toast.makeText(activity, getString(R.string.toast_add_lighting_fail), Toast.LENGTH_SHORT).show()
                        }
                    }
                )
                // Uses the same single-attempt, 20-second policy as the Zigbee registration
                // request.
                signedRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                RecipeApplication.requestQueue.add(signedRequest)
            }
        }
    }
}
