/*
 * Handles the server's reply to a registration request. A ResponseStatus of 200 starts a 20000 ms
 * timeout and queues a device command. Any other reply, including one with no status, shows the
 * failure page at once.
 */
package com.melratix.recipe

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Response
import com.melratix.recipe.model.BLEWriteModel

import org.json.JSONObject

class RegisterResponseListener(val outer: SendBleStateAction): Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject?) {
        // The reply must not be null, or the non-null assertion throws.
        if (response!!.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
            outer.outer.activity.registerFinishTimer?.cancel()
            // Cancelling first leaves only one timer running. start() returns the same timer, so
            // the field holds the live one, which fails the registration after 20000 ms unless it
            // is cancelled.
            outer.outer.activity.registerFinishTimer = RegisterFinishTimer(this, 20000, 1000).start()
            // If no queue exists for the address, nothing is sent. If a queue exists but no GATT
            // is stored for that address, the assertion throws.
            outer.outer.activity.bleCallbackManager.queueMap[outer.outer.activity.bleAddress]?.offer(BLEWriteModel(outer.outer.activity.bluetoothGattHashMap[outer.outer.activity.bleAddress]!!, "CMD014"))
        } else {
            outer.outer.activity.deleteHub()
            outer.outer.activity.findViewById<View>(R.id.back_5Filter).visibility = View.GONE
            outer.outer.activity.findViewById<TextView>(R.id.registerTitle).text = outer.outer.activity.getString(R.string.message_add_light_page_5_2)
            outer.outer.activity.findViewById<ProgressBar>(R.id.registerProgress).visibility = View.GONE
            outer.outer.activity.findViewById<ImageView>(R.id.registerFail).visibility = View.VISIBLE
            outer.outer.activity.findViewById<EditText>(R.id.nameEdit).setText(null)
            Toast.makeText(outer.outer.activity, outer.outer.activity.getString(R.string.toast_add_lighting_fail), Toast.LENGTH_SHORT).show()
        }
    }
}
