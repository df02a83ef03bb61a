/*
 * Applies a device-refresh reply from the server to the local device table and redraws the
 * activity, or closes the activity when the database can't be used. The reply's data object fills
 * the name, address and connectivity columns. It is also merged into the existing contents JSON
 * before the row is updated.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast
import com.android.volley.Response
import org.json.JSONObject

class ApplianceBlindActivityRefreshResponseListener(private val action: RefreshByServerLambda) : Response.Listener<String> {

    override fun onResponse(response: String?) {
        // The update runs only on an open database; otherwise progress is dismissed, a failure
        // toast is shown and the activity is finished.
        if (action.activity.sqLiteDatabase != null && action.activity.sqLiteDatabase!!.isOpen) {
            val contentValues: ContentValues = ContentValues()
            // getInt and getString throw JSONException when address, functionType or connectivity
            // is missing, so those keys are required while the has-checked keys are optional.
            val data: JSONObject = JSONObject(response).getJSONObject("data")
            contentValues.put("address", data.getInt("address"))
            if (data.has("name")) {
                contentValues.put("name", data.getString("name"))
            } else {
                contentValues.put("name", action.activity.getString(R.string.unknown_name))
            }
            // Starting from the stored contents keeps keys this reply lacks; irId is stored as aid
            // and zigbeeVersion as version.
            val contents: JSONObject = JSONObject(action.activity.deviceModel.contents)
            if (data.has("irId")) {
                contents.put("aid", data.getString("irId"))
            }
            contents.put("functionType", data.getInt("functionType"))
            if (data.has("remoteCode")) {
                contents.put("remoteCode", data.getString("remoteCode"))
            }
            if (data.has("percent")) {
                contents.put("percent", data.getInt("percent"))
            }
            if (data.has("zigbeeVersion")) {
                contents.put("version", data.getString("zigbeeVersion"))
            }
            contentValues.put("contents", contents.toString())
            contentValues.put("connectivity", data.getString("connectivity"))
            action.activity.sqLiteDatabase!!.update(
                "device",
                contentValues,
                "hdx = " + action.activity.hdx + " AND ddx = " + action.activity.ddx,
                null
            )
            // Reloading comes after the update so the screen reads the new row.
            action.activity.refreshByDatabase()
            action.activity.dismissInfinityProgress()
            return
        }
        action.activity.dismissInfinityProgress()
        Toast.makeText(action.activity, action.activity.getString(R.string.toast_refresh_appliance_fail), Toast.LENGTH_SHORT).show()
        action.activity.finish()
    }

}
