/*
 * Applies the server's device list to the local database for the fragment's current hub (mainHdx),
 * then requests schedules. Local devices whose did the response no longer lists are removed, their
 * ids are taken out of light groups, and the remaining sequences are shifted down to close the
 * gap; when no device is left, the hub's rows and its hdx are dropped. Each response entry is then
 * upserted: a hub entry may insert a new hub row that becomes mainHdx, and device rows are updated
 * by did or appended. All writes share one ContentValues, cleared before each use, which is then
 * passed on to the schedule request.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.content.Context
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.melratix.recipe.application.RecipeApplication

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

internal class DeviceStringResponseListener(private val action: MainFragmentAutoRefreshByServerAction) : Response.Listener<String>{
    val outer get() = action
    override fun onResponse(response: String?) {
        // Everything below needs an open database; otherwise the refresh ends at once with the
        // same progress dismissal and failure toast as a network error.
        if (action.fragment.sqLiteDatabase != null && action.fragment.sqLiteDatabase.isOpen) {
            val contentValues = ContentValues()
            // The body must be a JSON object holding a data array; an unparsable body makes
            // org.json throw JSONException, which this listener does not catch.
            val jsonData = JSONObject(response)
            val data = jsonData.get("data") as JSONArray

            // With no devices in memory the current hub is treated as empty: its device and hub
            // rows are deleted and mainHdx is taken out of hdxList. Because hubModel is cleared
            // too, the upsert loop below treats every hub entry as new and gives it a fresh hdx,
            // and it inserts every device.
            if (action.fragment.deviceModel.size == 0) {
                action.fragment.deviceModel.clear()
                action.fragment.hubModel.clear()
                action.fragment.sqLiteDatabase.delete("device", "hdx = ${action.fragment.mainHdx}", null)
                action.fragment.sqLiteDatabase.delete("hub", "hdx = ${action.fragment.mainHdx}", null)

                var hdxIndex = -1
                // Finds the last position of mainHdx in hdxList; -1 means it is absent, and then
                // nothing is removed.
                for (h in 0 until action.fragment.hdxList.length()) {
                    if (action.fragment.hdxList.get(h) == action.fragment.mainHdx) {
                        hdxIndex = h
                    }
                }
                if (hdxIndex != -1) {
                    action.fragment.hdxList.remove(hdxIndex)
                }
                contentValues.clear()
                contentValues.put("hdxList", action.fragment.hdxList.toString())
                val prefs = action.fragment.mainActivity.getSharedPreferences(action.fragment.mainActivity.packageName, Context.MODE_PRIVATE)
                // The shortened hdxList is written back to the account row whose id is kept in the
                // app's private preferences.
                action.fragment.sqLiteDatabase.update("account", contentValues, "id = ?", arrayOf(prefs.getString("id", "")))
            }else{
                // Reconciliation pass: each local device is checked against the response, and only
                // those the response no longer lists are removed. sequenceLs is refilled after
                // each removal with the sequences still stored for the hub.
                val sequenceLs = arrayListOf<Int>()
                for (d in 0 until action.fragment.deviceModel.size) {
                    if (action.fragment.deviceModel.getOrNull(d) != null) {
                        val ddx = action.fragment.deviceModel[d].ddx
                        val did = action.fragment.deviceModel[d].did
                        var isDeleted = false
                        for (dd in 0 until data.length()) {
                            val device = data.getJSONObject(dd)
                            // An entry's id comes from the first key present, in the order isHub
                            // (hubId), nodeId, irDeviceId; for example, an entry carrying both
                            // isHub and nodeId is matched on its hubId.
                            val myDid: String = when {
                                device.has("isHub") -> {
                                    device.getString("hubId")
                                }
                                device.has("nodeId") -> {
                                    device.getString("nodeId")
                                }
                                device.has("irDeviceId") -> {
                                    device.getString("irDeviceId")
                                }
                                else -> {
                                    ""
                                }
                            }
                            // isDeleted becomes true when the response still lists this did, so
                            // the block below runs only for devices that are missing from the
                            // server data.
                            if (did == myDid) {
                                isDeleted = true
                            }
                        }
                        //check light group
                        if (!isDeleted) {
                            // Strips this did from every light group of the hub: a group left with
                            // no ids is deleted unless its name is 'all', and otherwise its
                            // shortened didList is written back.
                            action.fragment.sqLiteDatabase.rawQuery(String.format(action.fragment.mainActivity.getString(R.string.query_select_lights_group_by_hdx), action.fragment.mainHdx), null).use {
                                while (it.moveToNext()) {
                                    // didList is stored as JSON array text; wrapping it as
                                    // {data:...} lets the lenient org.json tokenizer read it as
                                    // the value of an unquoted key, and the array is then pulled
                                    // back out.
                                    val didArray = JSONObject(JSONTokener("{data:${it.getString(it.getColumnIndex("didList"))}}")).get("data") as JSONArray
                                    var didIndex = -1
                                    for (k in 0 until didArray.length()) {
                                        // JSONArray.get returns the raw element, so this check
                                        // matches only elements that are strings equal to did.
                                        if (didArray.get(k) == did) {
                                            didIndex = k
                                        }
                                    }
                                    if (didIndex != -1) {
                                        didArray.remove(didIndex)
                                    }
                                    val gdx = it.getInt(it.getColumnIndex("gdx"))
                                    if (didArray.length() == 0 ) {
                                        action.fragment.sqLiteDatabase.delete("lightsGroup", "hdx = ${action.fragment.mainHdx} AND gdx = $gdx AND name != 'all'", null)

                                    } else {
                                        contentValues.clear()
                                        contentValues.put("didList", didArray.toString())
                                        action.fragment.sqLiteDatabase.update("lightsGroup", contentValues, "gdx = $gdx", null)
                                    }
                                }
                            }
                            // Read before the delete; earlier removals may have shifted it.
                            // A row already gone (another refresh deleted it) leaves no gap to close.
                            val removedSequence = action.fragment.sqLiteDatabase.rawQuery("SELECT sequence FROM device WHERE hdx = ${action.fragment.mainHdx} AND ddx = $ddx", null).use {
                                if (it.moveToFirst()) it.getInt(0) else null
                            }
                            action.fragment.sqLiteDatabase.delete("device", "hdx = ${action.fragment.mainHdx} AND ddx = $ddx", null)
                            //arrange
                            sequenceLs.clear()
                            // The hub's remaining sequences are reread after the delete, so the
                            // shift below works on current values rather than on the in-memory
                            // model.
                            action.fragment.sqLiteDatabase.rawQuery(String.format(action.fragment.mainActivity.getString(R.string.query_select_device_by_hdx), action.fragment.mainHdx), null).use {
                                while (it.moveToNext()) {
                                    sequenceLs.add(it.getInt(it.getColumnIndex("sequence")))
                                }
                            }

                            // The removed device was the hub's last one, so the hub is torn down
                            // exactly as in the empty-model case above.
                            if (sequenceLs.size == 0) {
                                action.fragment.deviceModel.clear()
                                action.fragment.hubModel.clear()
                                action.fragment.sqLiteDatabase.delete("device", "hdx = ${action.fragment.mainHdx}", null)
                                action.fragment.sqLiteDatabase.delete("hub", "hdx = ${action.fragment.mainHdx}", null)

                                var hdxIndex = -1
                                for (h in 0 until action.fragment.hdxList.length()) {
                                    if (action.fragment.hdxList.get(h) == action.fragment.mainHdx) {
                                        hdxIndex = h
                                    }
                                }
                                if (hdxIndex != -1) {
                                    action.fragment.hdxList.remove(hdxIndex)
                                }
                                contentValues.clear()
                                contentValues.put("hdxList", action.fragment.hdxList.toString())
                                val prefs = action.fragment.mainActivity.getSharedPreferences(action.fragment.mainActivity.packageName, Context.MODE_PRIVATE)
                                action.fragment.sqLiteDatabase.update("account", contentValues, "id = ?", arrayOf(prefs.getString("id", "")))
                            }else{
                                for (k in 0 until sequenceLs.size) {
                                    if (sequenceLs.getOrNull(k) != null) {
                                        val s = sequenceLs[k]
                                        // Closes the gap left by the removed device. For example,
                                        // sequences 0,1,3,4 after removing 2 become 0,1,2,3. It
                                        // compares against the stored sequence of the deleted
                                        // row.
                                        if (removedSequence != null && s > removedSequence) {
                                            contentValues.clear()
                                            contentValues.put("sequence", s - 1)
                                            // Each row is matched by its current sequence within
                                            // the hub and moved down by one.
                                            action.fragment.sqLiteDatabase.update("device", contentValues, "hdx = ${action.fragment.mainHdx} AND sequence = $s", null)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The upsert pass runs over every response entry after either branch above. Entries
            // are written under mainHdx as it stands at that moment, and a new hub entry changes
            // it partway through the loop.
            for (d in 0 until data.length()) {
                val device = data.getJSONObject(d)
                if (device.has("isHub")) {
                    val hid = device.getString("hubId")
                    val productId = device.getInt("productId")
                    val gatewayId = device.getInt("gatewayId")
                    contentValues.clear()
                    contentValues.put("hid", hid)
                    contentValues.put("productId", productId)
                    contentValues.put("gatewayId", gatewayId)
                    contentValues.put("editable", true)
                    var isHdxExist = false
                    // A hub counts as known when its hubId equals the hid of some hubModel entry;
                    // the first match ends the search.
                    for (i in 0 until action.fragment.hubModel.size) {
                        if (action.fragment.hubModel.getOrNull(i) != null && hid == action.fragment.hubModel[i].hid) {
                            isHdxExist = true
                            break
                        }
                    }

                    if (!isHdxExist) {
                        // For a new hub, the inserted row id becomes mainHdx, is appended to
                        // hdxList, and both are saved to the account row. Later entries in this
                        // loop therefore attach to this hub.
                        action.fragment.mainHdx = action.fragment.sqLiteDatabase.insert("hub", null, contentValues).toInt()
                        contentValues.clear()
                        contentValues.put("mainHdx", action.fragment.mainHdx)
                        action.fragment.hdxList.put(action.fragment.mainHdx)
                        contentValues.put("hdxList", action.fragment.hdxList.toString())

                        val prefs = action.fragment.mainActivity.getSharedPreferences(action.fragment.mainActivity.packageName, Context.MODE_PRIVATE)
                        action.fragment.sqLiteDatabase.update("account", contentValues, "id = ?", arrayOf(prefs.getString("id", "")))
                    }else{
                        // For a known hub, its hid, productId, gatewayId and editable flag
                        // overwrite the hub row of the current mainHdx.
                        action.fragment.sqLiteDatabase.update("hub", contentValues, "hdx = ${action.fragment.mainHdx}", null)
                    }
                }

                // Every entry must carry electType, hubId, address and connectivity; getString and
                // getInt throw JSONException when one of them is missing.
                val type = device.getString("electType")
                var did = ""
                var table = ""
                // The chosen table is prefixed to the stored type: a nodeId entry with electType
                // blind is stored as "appliance blind", a nodeId bulb as "lights bulb", and an IR
                // ac as "appliance ac". An entry with none of the id keys keeps an empty did and
                // table.
                when {
                    device.has("isHub") -> {
                        table = "hub"
                        did = device.getString("hubId")
                    }
                    device.has("nodeId") -> {
                        table = if (type == "blind") "appliance" else "lights"
                        did = device.getString("nodeId")
                    }
                    device.has("irDeviceId") -> {
                        table = "appliance"
                        did = device.getString("irDeviceId")
                    }
                }
                var isDeviceExist = false
                // An entry is updated when some deviceModel item has the same did, and inserted
                // otherwise.
                for (i in 0 until action.fragment.deviceModel.size) {
                    if (action.fragment.deviceModel.getOrNull(i) != null && did == action.fragment.deviceModel[i].did) {
                        isDeviceExist = true
                        break
                    }
                }
                contentValues.clear()
                contentValues.put("hdx", action.fragment.mainHdx)
                contentValues.put("hid", device.getString("hubId"))
                contentValues.put("did", did)
                contentValues.put("address", device.getInt("address"))

                contentValues.put("type", "$table $type")
                if (device.has("name")) {
                    contentValues.put("name", device.getString("name"))
                }else{
                    contentValues.put("name", action.fragment.mainActivity.getString(R.string.unknown_name))
                }

                // contents holds type-specific state as JSON text: power, colour and brightness
                // fields for a bulb or roomlight, functionType and optional controls for a blind
                // node, and irId, controls and an optional ac temperature for IR devices. Any
                // other combination stores {}.
                val content = JSONObject()
                when {
                    device.has("isHub") -> {
                        when (type) {
                            "bulb", "roomlight" -> {
                                content.put("power", device.getString("power"))
                                content.put("colorType", device.getInt("colorType"))
                                content.put("functionType", device.getInt("functionType"))
                                content.put("color", device.getString("color"))
                                content.put("brightness", device.getInt("brightness"))
                                if (device.has("isZigbeeUpdatable")) {
                                    content.put("isZigbeeUpdatable", device.getBoolean("isZigbeeUpdatable"))
                                }
                            }
                        }
                    }
                    device.has("nodeId") -> {
                        when (type) {
                            "bulb", "roomlight" -> {
                                content.put("power", device.getString("power"))
                                content.put("colorType", device.getInt("colorType"))
                                content.put("functionType", device.getInt("functionType"))
                                content.put("color", device.getString("color"))
                                content.put("brightness", device.getInt("brightness"))
                                if (device.has("isZigbeeUpdatable")) {
                                    content.put("isZigbeeUpdatable", device.getBoolean("isZigbeeUpdatable"))
                                }
                            }
                            "blind" -> {
                                content.put("functionType", device.getInt("functionType"))
                                if (device.has("controls")) {
                                    content.put("controls", device.getJSONArray("controls"))
                                }
                            }
                        }
                    }
                    device.has("irDeviceId") -> {
                        content.put("aid", device.getString("irId"))
                        content.put("controls", device.getJSONArray("controls"))
                        if (type == "ac" && device.has("temperature")) {
                            content.put("temperature", device.getInt("temperature"))
                        }
                    }
                }
                contentValues.put("contents", content.toString())
                contentValues.put("connectivity", device.getString("connectivity"))
                // addOn takes the switchDevice string, or else the plug string, and defaults to
                // {}.
                contentValues.put("addOn", when {
                    device.has("switchDevice") -> {
                        device.getString("switchDevice")
                    }
                    device.has("plug") -> {
                        device.getString("plug")
                    }
                    else -> {
                        "{}"
                    }
                })
                if (isDeviceExist) {
                    action.fragment.sqLiteDatabase.update("device", contentValues, "hdx = ${action.fragment.mainHdx} AND did = ?", arrayOf(did))
                }else{
                    // A new device is appended at the end: its sequence is the hub's current row
                    // count, so with rows at 0, 1 and 2 it gets 3. A hub entry always takes
                    // sequence 0.
                    action.fragment.sqLiteDatabase.rawQuery(String.format(action.fragment.mainActivity.getString(R.string.query_select_device_by_hdx), action.fragment.mainHdx), null).use {
                        if (device.has("isHub")) {
                            contentValues.put("sequence", 0)
                        }else{
                            contentValues.put("sequence", it.count)
                        }
                        action.fragment.sqLiteDatabase.insert("device", null, contentValues)
                    }
                }
            }
            // fetch schedules from the server
            val scheQueue = RecipeApplication.requestQueue
            // Schedules are requested only after the device sync has finished. This listener and
            // the shared ContentValues are handed to the request and to its listener, and a
            // failure ends the refresh with the same progress dismissal and toast.
            val scheRetry = ScheduleStringRequest(this, contentValues, Request.Method.GET, "https://prod.api.recipe-app.example/schedule/v1", ScheduleListener<String>(this, contentValues), object :
                Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError?) {
                    action.fragment.dismissInfinityProgress()
                    Toast.makeText(action.fragment.mainActivity, action.fragment.mainActivity.getString(R.string.toast_refresh_auto_fail), Toast.LENGTH_SHORT).show()
                }
            })
            // A 20000 ms initial timeout with zero retries means a single slow or failed attempt
            // ends the schedule fetch.
            scheRetry.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            scheQueue.add(scheRetry)
        }else{
            action.fragment.dismissInfinityProgress()
            Toast.makeText(action.fragment.mainActivity, action.fragment.mainActivity.getString(R.string.toast_refresh_auto_fail), Toast.LENGTH_SHORT).show()
        }
    }
}
