/*
 * Posts a power toggle for one device through MainFragmentHome.ControlRequest. The request body is
 * built from the listener's hid, did, address and contents, with the power value flipped from the
 * stored one. On ResponseStatus 200 it writes the new power into contents and the matching device
 * row in SQLite. Otherwise it shows a toast, and every path ends with refreshByServer.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class PowerToggleAction(private val listener: DeviceToggleListener) : () -> Unit {

    override fun invoke() {
        val jsonObject = JSONObject()
        jsonObject.put("wifiId", listener.hid)
        // Hub devices send only wifiId, while all other types also send their did as nodeId.
        if (!listener.deviceType.contains("hub"))
            jsonObject.put("nodeId", listener.did)

        var powerCmd: String
        val oldPower = listener.contents.getString("power")
        // Only "on" becomes "off"; any other stored value, such as "off" or "unknown", sends "on".
        // getString throws if contents has no "power".
        if (oldPower == "on") {
            powerCmd = "off"
        } else {
            powerCmd = "on"
        }
        jsonObject.put("control", powerCmd)
        // Unlike the appliance dialog path, a missing functionType here throws instead of
        // defaulting to 0.
        jsonObject.put("functionType", listener.contents.getInt("functionType"))
        jsonObject.put("address", listener.address)

        var request = MainFragmentHome.ControlRequest(jsonObject, powerCmd,
                Request.Method.POST,
                "https://api.smarthome.example/prod/control/zb",
                jsonObject,
                Response.Listener { response ->
                    if (response.has("ResponseStatus")) {
                        // For example, {"ResponseStatus":200} updates the state, while
                        // {"ResponseStatus":500} or a response without the key only shows a toast
                        // and leaves contents unchanged.
                        if (response.getInt("ResponseStatus") == 200) {
                            val contentValues = ContentValues()

                            // 更新舊的contents(power:on/off)，並update資料庫
                            listener.contents.put("power", powerCmd)
                            // contents was changed in place just above, so the saved JSON and the
                            // listener's object agree.
                            contentValues.put("contents", listener.contents.toString())
                            // The where clause is built from the two Ints, e.g. hdx 3 and ddx 7
                            // give "hdx = 3 AND ddx = 7".
                            listener.fragment.sqLiteDatabase.update("device", contentValues,
                                    "hdx = " + listener.hdx + " AND ddx = " + listener.ddx, null)
                        } else {
                            Toast.makeText(
                                listener.fragment.mainActivity,
                                listener.fragment.mainActivity.getString(R.string.toast_control_lighting_fail),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        Toast.makeText(
                            listener.fragment.mainActivity,
                            listener.fragment.mainActivity.getString(R.string.toast_control_lighting_fail),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    // The reload runs after both the success and the failure branch, so the row
                    // shows the server's state.
                    listener.fragment.refreshByServer()
                },
                Response.ErrorListener { t ->
                    Toast.makeText(
                        listener.fragment.mainActivity,
                        listener.fragment.mainActivity.getString(R.string.toast_control_lighting_fail),
                        Toast.LENGTH_SHORT
                    ).show()

                    // A network or server error gets the same toast and reload, and neither
                    // contents nor the database row is changed.
                    listener.fragment.refreshByServer()
                })
        // A 20000 ms timeout with 0 retries keeps Volley from posting the toggle a second time.
        request.setRetryPolicy(DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        RecipeApplication.requestQueue.add(request)
    }
}
