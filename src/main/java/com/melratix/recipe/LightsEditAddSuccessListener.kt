/*
 * Handles a newly created group. The server's data.id becomes the activity's gid and a matching
 * lightsGroup row is inserted locally. Only after that is the list refreshed from the server, the
 * success toast shown and the edit dialog closed.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast

import com.android.volley.Response

import org.json.JSONObject

class LightsEditAddSuccessListener(private val outer: LightsEditAddAction) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        outer.outer.outer.outer.scrollRefresh = true

        val data = response?.getJSONObject("data")

        outer.outer.outer.outer.gid = data!!.getString("id")

        val values = ContentValues()
        values.put("hdx", outer.outer.outer.outer.hdx)
        values.put("gid", outer.outer.outer.outer.gid)
        values.put("deletable", true)

        // The new group is appended after the groups already stored for this hdx
        outer.outer.outer.outer.sqLiteDatabase!!.rawQuery(String.format(outer.outer.outer.outer.getString(R.string.query_select_lights_group_by_hdx), outer.outer.outer.outer.hdx), null).use { cursor ->
            values.put("sequence", cursor.count)

            // The row count gives a 0-based position; for example, three stored groups give
            // sequence 3. The row id returned by insert becomes gdx, and it is -1 if the insert
            // fails.
            outer.outer.outer.outer.gdx = outer.outer.outer.outer.sqLiteDatabase!!.insert("lightsGroup", null, values).toInt()
        }

        outer.outer.outer.outer.refreshByServer()

        Toast.makeText(outer.outer.outer.outer, outer.outer.outer.outer.getString(R.string.toast_add_lights_list_success), Toast.LENGTH_SHORT).show()
        outer.outer.outer.lightsEditDialog.dismiss()
    }
}
