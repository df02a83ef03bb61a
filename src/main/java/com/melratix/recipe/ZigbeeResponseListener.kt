/*
 * Handles a scan-mode response by hiding progress and showing the find-Zigbee area. On status 200
 * it copies the device fields from Data into the request's own JSON and stores that as a string in
 * the activity's zigbeeData. It then enables Next. Any other status only shows a failure toast and
 * leaves Next as it was.
 */
package com.melratix.recipe

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.android.volley.Response
import org.json.JSONObject

class ZigbeeResponseListener(private val owner: StartScanZigbeeAction,
                             private val jsonObject: JSONObject) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        // dismiss progress dialog

        owner.activity.dismissInfinityProgress()

        owner.activity.findViewById<LinearLayout>(R.id.findZigbee).visibility = View.VISIBLE

        // A missing ResponseStatus counts as failure instead of throwing.
        if (response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
            val data = response.getJSONObject("Data")

            // Keys are renamed on copy: r_addr becomes r_address and n_addr becomes n_address. A
            // missing field makes getString or getInt throw.
            jsonObject.put("r_address", data.getString("r_addr"))
            jsonObject.put("n_address", data.getString("n_addr"))
            jsonObject.put("type", data.getString("type"))
            jsonObject.put("colorType", data.getInt("colorType"))

            // isNull is true both when the key is absent and when it is JSON null, so functionType
            // is added only when it has a real value.
            if (!data.isNull("functionType")) {
                jsonObject.put("functionType", data.getInt("functionType"))
            }

            // The stored string also carries the wifiId put in by StartScanZigbeeAction, since it
            // is the same object.
            owner.activity.zigbeeData = jsonObject.toString()

            // unlock next button
            owner.activity.findViewById<Button>(R.id.next).setTextColor(ContextCompat.getColor(owner.activity, R.color.color11))
            owner.activity.findViewById<Button>(R.id.next).isEnabled = true
        } else {
            Toast.makeText(owner.activity, owner.activity.getString(R.string.toast_search_light_fail), Toast.LENGTH_SHORT).show()
        }
    }
}
