/*
 * After a successful group update, reloads the activity's data from the server, shows the
 * edit-success toast and closes the edit dialog; the response body is never read.
 */
package com.melratix.recipe

import android.widget.Toast

import com.android.volley.Response

import org.json.JSONObject

class LightsEditUpdateSuccessListener(private val outer: LightsEditUpdateAction) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        outer.outer.outer.outer.refreshByServer()

        Toast.makeText(outer.outer.outer.outer, outer.outer.outer.outer.getString(R.string.toast_edit_lights_list_success), Toast.LENGTH_SHORT).show()
        outer.outer.outer.lightsEditDialog.dismiss()
    }
}
