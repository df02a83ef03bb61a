/*
 * On a successful switch PUT, clears the stored addOn to {} for the row matching the activity's
 * hdx and gdx. It then shows the delete-success toast and refreshes from the server.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast

import com.android.volley.Response

import org.json.JSONObject

class LightsGroupDetailActivityDeleteSwitchSuccessListener(private val outer: DeleteSwitchRequestAction) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        val values = ContentValues()
        // {} is the value the delete click listener treats as having no switch.
        values.put("addOn", "{}")
        outer.outer.outer.outer.sqLiteDatabase!!.update("lightsGroup", values, "hdx = ${outer.outer.outer.outer.hdx} AND gdx = ${outer.outer.outer.outer.gdx}", null)
        Toast.makeText(outer.outer.outer.outer, outer.outer.outer.outer.getString(R.string.toast_delete_switch_success), Toast.LENGTH_SHORT).show()
        outer.outer.outer.outer.refreshByServer()
    }
}
