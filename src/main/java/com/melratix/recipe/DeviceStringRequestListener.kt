/*
 * Volley listener that mirrors the server's device list into the local SQLite "device" table, then
 * requests the group list and mirrors it into "lightsGroup". It parses the "data" array from the
 * response. Any device held in the activity's deviceModel that the server no longer reports is
 * then pruned from every group's didList, deleted, and the gap in sequence numbers is closed. Each
 * server device is then upserted. Only after that is DeviceResponseGroupStringRequest queued, and
 * its listener repeats the prune, renumber and upsert pattern for groups before resetting the
 * activity's selection state. One ContentValues instance is shared by every write, including those
 * in the group listener, so each use clears it first.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.TextView
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Holds the RefreshDeviceAction whose activity supplies the models, database, hdx and UI; every
 * access goes through !!, so a null activity or database throws rather than skipping.
 */
class DeviceStringRequestListener internal constructor(private val refresh: RefreshDeviceAction) : Response.Listener<String> {
    /**
     * The response must be a JSON object with a "data" array, or get and the cast throw before
     * anything is written.
     */
    public override fun onResponse(response: String) {
        // Reassigned for each server device in the upsert loop; it is the key used for matching
        // and for the update's bound argument.
        var did: String?
        val values = ContentValues()
        // This array is also captured by the group listener, which checks its length to decide
        // whether to close the activity.
        val jsonArray = JSONObject(response).get("data") as JSONArray
        // With no local model there is nothing to compare against, so every row for this hdx is
        // dropped; exist then stays false below and every server device is inserted fresh.
        if (refresh.activity!!.deviceModel.size == 0) {
            refresh.activity!!.deviceModel.clear()
            refresh.activity!!.sqLiteDatabase!!.delete("device", "hdx = " + refresh.activity!!.hdx, null)
        } else {
            // Refilled after each removal with the sequences of the rows that remain for this hdx.
            val sequenceList = ArrayList<Int>()
            // Remove local devices the server no longer reports
            for (i in 0 until refresh.activity!!.deviceModel.size) {
                if (refresh.activity!!.deviceModel.getOrNull(i) != null) {
                    val ddx: Int = refresh.activity!!.deviceModel[i].ddx
                    val localDid: String? = refresh.activity!!.deviceModel[i].did
                    var find = false
                    for (serverIndex in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(serverIndex)
                        // The id key is chosen in the same order as in the upsert loop (isHub,
                        // then nodeId, then irDeviceId), so local and server ids are compared on
                        // the same field.
                        val serverDid = if (jsonObject.has("isHub")) {
                            jsonObject.getString("hubId")
                        } else if (jsonObject.has("nodeId")) {
                            jsonObject.getString("nodeId")
                        } else if (jsonObject.has("irDeviceId")) {
                            jsonObject.getString("irDeviceId")
                        } else {
                            ""
                        }
                        // A local device with a null did never equals a server id, so it is always
                        // treated as missing.
                        if (localDid == serverDid) {
                            find = true
                        }
                    }
                    if (!find) {
                        // Take the device out of every group's didList; drop groups left empty
                        refresh.activity!!.sqLiteDatabase!!.rawQuery(String.format(refresh.activity!!.getString(R.string.query_select_lights_group_by_hdx), refresh.activity!!.hdx), null).use { cursor ->
                            while (cursor.moveToNext()) {
                                val didArray = JSONObject(JSONTokener("{data:" + cursor.getString(cursor.getColumnIndex("didList")) + "}")).get("data") as JSONArray
                                // Only the last matching index is kept, so at most one entry is
                                // removed per group row.
                                var removeDevice = -1
                                var j = 0
                                while (j < didArray.length()) {
                                    if (didArray.get(j) == localDid) {
                                        removeDevice = j
                                    }
                                    j++
                                }
                                if (removeDevice != -1) {
                                    didArray.remove(removeDevice)
                                }
                                val removeGdx = cursor.getInt(cursor.getColumnIndex("gdx"))
                                // A group left with no members is removed from the model and the
                                // table, though the SQL keeps any row named 'all'.
                                if (didArray.length() == 0) {
                                    // Removing inside an index loop shortens the list, and
                                    // getOrNull guards the indices past the new end.
                                    for (k in 0 until refresh.activity!!.lightsGroupModel.size) {
                                        if (refresh.activity!!.lightsGroupModel.getOrNull(k) != null && refresh.activity!!.lightsGroupModel[k].gdx == removeGdx) {
                                            refresh.activity!!.lightsGroupModel.remove(refresh.activity!!.lightsGroupModel[k])
                                        }
                                    }
                                    refresh.activity!!.sqLiteDatabase!!.delete("lightsGroup", "hdx = " + refresh.activity!!.hdx + " AND gdx = " + removeGdx + " AND name != 'all'", null)
                                } else {
                                    values.clear()
                                    values.put("didList", didArray.toString())
                                    // Otherwise the shortened list is written back to this group's
                                    // row.
                                    refresh.activity!!.sqLiteDatabase!!.update("lightsGroup", values, "gdx = " + removeGdx, null)
                                }
                            }
                        }
                        // Read before the delete; earlier removals may have shifted it.
                        // A row already gone (another refresh deleted it) leaves no gap to close.
                        val removedSequence = refresh.activity!!.sqLiteDatabase!!.rawQuery("SELECT sequence FROM device WHERE hdx = " + refresh.activity!!.hdx + " AND ddx = " + ddx, null).use { cursor ->
                            if (cursor.moveToFirst()) cursor.getInt(0) else null
                        }
                        // Only the table row is removed; deviceModel keeps its entry, which keeps
                        // the outer loop's indices stable.
                        refresh.activity!!.sqLiteDatabase!!.delete("device", "hdx = " + refresh.activity!!.hdx + " AND ddx = " + ddx, null)
                        // The list is cleared so each removal renumbers against a fresh read of
                        // the remaining rows.
                        sequenceList.clear()
                        refresh.activity!!.sqLiteDatabase!!.rawQuery(String.format(refresh.activity!!.getString(R.string.query_select_device_by_hdx), refresh.activity!!.hdx), null).use { cursor ->
                            while (cursor.moveToNext()) {
                                sequenceList.add(cursor.getInt(cursor.getColumnIndex("sequence")))
                            }
                        }
                        val database = refresh.activity!!.sqLiteDatabase!!
                        // When no rows remain, the model is cleared as well, which makes the rest
                        // of the outer loop skip through getOrNull.
                        if (sequenceList.size == 0) {
                            refresh.activity!!.deviceModel.clear()
                            refresh.activity!!.sqLiteDatabase!!.delete("device", "hdx = " + refresh.activity!!.hdx, null)
                        } else {
                            // Close the gap left in the device ordering
                            var j = 0
                            // Rows are matched by their current sequence value, so handling lower
                            // values first means a row that was just shifted down is not matched
                            // again; this holds when the query returns sequences in ascending
                            // order.
                            while (j < sequenceList.size) {
                                if (sequenceList.getOrNull(j) != null) {
                                    val sequence = sequenceList[j]
                                    // For example, with rows 0,1,2,3 and row 1 removed, rows 2
                                    // and 3 become 1 and 2.
                                    if (removedSequence != null && sequence > removedSequence) {
                                        values.clear()
                                        values.put("sequence", sequence - 1)
                                        database.update("device", values, "hdx = " + refresh.activity!!.hdx + " AND sequence = " + sequence, null)
                                    }
                                }
                                j++
                            }
                        }
                    }
                }
            }
        }
        // Upsert pass: each server device either updates its existing row or is inserted with a
        // new sequence.
        var deviceIndex = 0
        while (deviceIndex < jsonArray.length()) {
            val deviceObject: JSONObject = jsonArray.getJSONObject(deviceIndex)
            // getString throws on a missing key, so every server entry needs electType, and also
            // hubId, address and connectivity below.
            val electType: String? = deviceObject.getString("electType")
            val category: String?
            if (deviceObject.has("isHub")) {
                category = "hub"
                did = deviceObject.getString("hubId")
            } else if (deviceObject.has("nodeId")) {
                did = deviceObject.getString("nodeId")
                // A node is filed as an appliance only when it is a blind; every other node is
                // lights. The type column joins category and electType, for example "lights bulb".
                category = if (electType == "blind") "appliance" else "lights"
            } else if (deviceObject.has("irDeviceId")) {
                category = "appliance"
                did = deviceObject.getString("irDeviceId")
            } else {
                category = ""
                did = ""
            }
            var exist = false
            var i = 0
            while (i < refresh.activity!!.deviceModel.size) {
                if (refresh.activity!!.deviceModel.getOrNull(i) != null && did == refresh.activity!!.deviceModel[i].did) {
                    exist = true
                    break
                }
                i++
            }
            values.clear()
            values.put("hdx", refresh.activity!!.hdx)
            // The hid column always reads hubId, even for node and IR entries, so those entries
            // must carry it as well.
            values.put("hid", deviceObject.getString("hubId"))
            values.put("did", did)
            values.put("address", deviceObject.getInt("address"))
            values.put("type", category + " " + electType)
            if (deviceObject.has("name")) {
                values.put("name", deviceObject.getString("name"))
            } else {
                values.put("name", refresh.activity!!.getString(R.string.unknown_name))
            }
            // Contents hold type-specific state. Bulbs and roomlights get lighting fields, blinds
            // get functionType and any controls, and IR devices get aid from irId, controls, and
            // temperature for an ac; all other cases store "{}".
            val contentsObject = JSONObject()
            if (deviceObject.has("isHub")) {
                if (electType == "bulb" || electType == "roomlight") {
                    contentsObject.put("power", deviceObject.getString("power"))
                    contentsObject.put("colorType", deviceObject.getInt("colorType"))
                    contentsObject.put("functionType", deviceObject.getInt("functionType"))
                    contentsObject.put("color", deviceObject.getString("color"))
                    contentsObject.put("brightness", deviceObject.getInt("brightness"))
                    if (deviceObject.has("isZigbeeUpdatable")) {
                        contentsObject.put("isZigbeeUpdatable", deviceObject.getBoolean("isZigbeeUpdatable"))
                    }
                }
            } else if (deviceObject.has("nodeId")) {
                if (electType == "bulb" || electType == "roomlight") {
                    contentsObject.put("power", deviceObject.getString("power"))
                    contentsObject.put("colorType", deviceObject.getInt("colorType"))
                    contentsObject.put("functionType", deviceObject.getInt("functionType"))
                    contentsObject.put("color", deviceObject.getString("color"))
                    contentsObject.put("brightness", deviceObject.getInt("brightness"))
                    if (deviceObject.has("isZigbeeUpdatable")) {
                        contentsObject.put("isZigbeeUpdatable", deviceObject.getBoolean("isZigbeeUpdatable"))
                    }
                } else if (electType == "blind") {
                    contentsObject.put("functionType", deviceObject.getInt("functionType"))
                    if (deviceObject.has("controls")) {
                        contentsObject.put("controls", deviceObject.getJSONArray("controls"))
                    }
                }
            } else if (deviceObject.has("irDeviceId")) {
                contentsObject.put("aid", deviceObject.getString("irId"))
                contentsObject.put("controls", deviceObject.getJSONArray("controls"))
                if (electType == "ac" && deviceObject.has("temperature")) {
                    contentsObject.put("temperature", deviceObject.getInt("temperature"))
                }
            }
            values.put("contents", contentsObject.toString())
            values.put("connectivity", deviceObject.getString("connectivity"))
            // The add-on payload is taken from switchDevice, else from plug, else set to "{}".
            if (deviceObject.has("switchDevice")) {
                values.put("addOn", deviceObject.getString("switchDevice"))
            } else if (deviceObject.has("plug")) {
                values.put("addOn", deviceObject.getString("plug"))
            } else {
                values.put("addOn", "{}")
            }
            if (exist) {
                // The update is keyed by hdx and the bound did and never sets sequence, so an
                // existing device keeps its position.
                refresh.activity!!.sqLiteDatabase!!.update("device", values, "hdx = " + refresh.activity!!.hdx + " AND did = ?", arrayOf(did))
            } else {
                // The cursor count is read before the insert, so it equals the number of rows
                // already stored for this hdx.
                refresh.activity!!.sqLiteDatabase!!.rawQuery(String.format(refresh.activity!!.getString(R.string.query_select_device_by_hdx), refresh.activity!!.hdx), null).use { sequenceCursor ->
                    // Hubs always come first; other devices are appended
                    if (deviceObject.has("isHub")) {
                        // A new hub always takes sequence 0, and the rows already stored move down
                        // one. Any other device takes the current row count, so it lands at the
                        // end; with 3 rows, it gets 3.
                        refresh.activity!!.sqLiteDatabase!!.execSQL("UPDATE device SET sequence = sequence + 1 WHERE hdx = " + refresh.activity!!.hdx)
                        values.put("sequence", 0)
                    } else {
                        values.put("sequence", sequenceCursor.getCount())
                    }
                    refresh.activity!!.sqLiteDatabase!!.insert("device", null, values)
                }
            }
            deviceIndex++
        }
        // The group request is queued only after every device row is written. The group listener
        // reuses values and reads jsonArray, and this listener is passed in as well.
        val stringRequest = DeviceResponseGroupStringRequest(this, values, jsonArray, 0, "https://api.smarthome.example/prod/users/groups", Response.Listener<String> { groupResponse ->
            val groupArray = JSONObject(groupResponse).get("data") as JSONArray
            if (refresh.activity!!.lightsGroupModel.size == 0) {
                refresh.activity!!.lightsGroupModel.clear()
                refresh.activity!!.sqLiteDatabase!!.delete("lightsGroup", "hdx = " + refresh.activity!!.hdx + " AND name != 'all'", null)
            } else {
                // Group counterpart of sequenceList, refilled after each removal.
                val deleteOrderList = ArrayList<Int>()
                // Remove local groups the server no longer reports
                for (i in 0 until refresh.activity!!.lightsGroupModel.size) {
                    if (refresh.activity!!.lightsGroupModel.getOrNull(i) != null) {
                        val gdx: Int = refresh.activity!!.lightsGroupModel[i].gdx
                        var find = false
                        for (serverGroupIndex in 0 until groupArray.length()) {
                            // A local group is kept when its gid equals some server group's "id".
                            if (refresh.activity!!.lightsGroupModel[i].gid == groupArray.getJSONObject(serverGroupIndex).getString("id")) {
                                find = true
                            }
                        }
                        if (!find) {
                            // Read before the delete; earlier removals may have shifted it.
                            // A row already gone (another refresh deleted it) leaves no gap to close.
                            val removedSequence = refresh.activity!!.sqLiteDatabase!!.rawQuery("SELECT sequence FROM lightsGroup WHERE hdx = " + refresh.activity!!.hdx + " AND gdx = " + gdx, null).use { cursor ->
                                if (cursor.moveToFirst()) cursor.getInt(0) else null
                            }
                            // The 'all' row is never deleted here, even when the server omits it.
                            refresh.activity!!.sqLiteDatabase!!.delete("lightsGroup", "hdx = " + refresh.activity!!.hdx + " AND gdx = " + gdx + " AND name != 'all'", null)
                            deleteOrderList.clear()
                            refresh.activity!!.sqLiteDatabase!!.rawQuery(String.format(refresh.activity!!.getString(R.string.query_select_lights_group_by_hdx), refresh.activity!!.hdx), null).use { cursor ->
                                while (cursor.moveToNext()) {
                                    deleteOrderList.add(cursor.getInt(cursor.getColumnIndex("sequence")))
                                }
                            }
                            val database = refresh.activity!!.sqLiteDatabase!!
                            // As with devices, an empty result also clears the model, so the
                            // remaining iterations skip through getOrNull.
                            if (deleteOrderList.size == 0) {
                                refresh.activity!!.lightsGroupModel.clear()
                                refresh.activity!!.sqLiteDatabase!!.delete("lightsGroup", "hdx = " + refresh.activity!!.hdx + " AND name != 'all'", null)
                            } else {
                                // Close the gap left in the group ordering
                                var k = 0
                                // Uses the same ascending-order matching by sequence as the device
                                // pass.
                                while (k < deleteOrderList.size) {
                                    if (deleteOrderList.getOrNull(k) != null) {
                                        val sequence = deleteOrderList[k]
                                        // This is the same shift as for devices.
                                        if (removedSequence != null && sequence > removedSequence) {
                                            values.clear()
                                            values.put("sequence", sequence - 1)
                                            database.update("lightsGroup", values, "hdx = " + refresh.activity!!.hdx + " AND sequence = " + sequence, null)
                                        }
                                    }
                                    k++
                                }
                            }
                        }
                    }
                }
            }
            var groupIndex = 0
            while (groupIndex < groupArray.length()) {
                val groupObject = groupArray.getJSONObject(groupIndex)
                val gid = groupObject.getString("id")
                val name = groupObject.getString("name")
                var exist = false
                var i = 0
                // There is no break, so the whole list is scanned, but the result is the same:
                // true if any model entry has this gid.
                while (i < refresh.activity!!.lightsGroupModel.size) {
                    if (refresh.activity!!.lightsGroupModel.getOrNull(i) != null && gid == refresh.activity!!.lightsGroupModel[i].gid) {
                        exist = true
                    }
                    i++
                }
                values.clear()
                values.put("hdx", refresh.activity!!.hdx)
                values.put("gid", gid)
                values.put("address", groupObject.getInt("address"))
                values.put("name", name)
                val lightsGroupDidSet: MutableSet<String?> = LinkedHashSet()
                val lightsGroupArray = groupObject.getJSONArray("groupList")
                // A group is online when any of its members is online
                var lightsGroupConnectivity = "offline"
                for (l in 0 until lightsGroupArray.length()) {
                    // Each member is re-parsed from its string form. A member without nodeId must
                    // have hubId, or getString throws.
                    val device = JSONObject(lightsGroupArray.get(l).toString())
                    val lightsGroupDid: String?
                    lightsGroupDid = if (device.has("nodeId")) {
                        device.getString("nodeId")
                    } else {
                        device.getString("hubId")
                    }
                    lightsGroupDidSet.add(lightsGroupDid)
                    val lightsGroupDeviceConnectivity = device.getString("connectivity")
                    if (lightsGroupDeviceConnectivity == "online") {
                        lightsGroupConnectivity = "online"
                    }
                }
                // For example, members "x", "y", "x" are stored as the text [x, y].
                values.put("didList", lightsGroupDidSet.toString())
                values.put("connectivity", lightsGroupConnectivity)
                if (groupObject.has("switchDevice")) {
                    values.put("addOn", groupObject.getString("switchDevice"))
                } else {
                    values.put("addOn", "{}")
                }
                // Only the group named "all" is stored as not deletable.
                values.put("deletable", "all" != name)
                if (exist) {
                    // Updates by gid leave contents and sequence untouched; only new rows get an
                    // empty contents object below.
                    refresh.activity!!.sqLiteDatabase!!.update("lightsGroup", values, "hdx = " + refresh.activity!!.hdx + " AND gid = ?", arrayOf(gid))
                } else {
                    values.put("contents", "{}")
                    refresh.activity!!.sqLiteDatabase!!.rawQuery(String.format(refresh.activity!!.getString(R.string.query_select_lights_group_by_hdx), refresh.activity!!.hdx), null).use { sequenceCursor ->
                        val groupCount = sequenceCursor.getCount()
                        // The "all" group always stays first
                        if (groupCount == 0 || "all" == name) {
                            // A new "all" group, or the first group for this hdx, takes 0 without
                            // shifting other rows. Any other group takes the current count, so
                            // with 2 rows stored it gets 2.
                            values.put("sequence", 0)
                            refresh.activity!!.sqLiteDatabase!!.insert("lightsGroup", null, values)
                        } else {
                            values.put("sequence", groupCount)
                            refresh.activity!!.sqLiteDatabase!!.insert("lightsGroup", null, values)
                        }
                    }
                }
                groupIndex++
            }
            // Once both tables are written, the current selection is reset (label, last checked
            // button, gidOrDid, colorType and the "device" entry of makeContents). The activity is
            // then refreshed from the database, and the progress indicator is dismissed.
            refresh.activity!!.findViewById<TextView>(R.id.groupAndLightsText).setText(refresh.activity!!.getString(R.string.select_group_and_lights_text))
            refresh.activity!!.previousGroupAndLightsCheckedCompoundButton = null
            refresh.activity!!.gidOrDid = ""
            refresh.activity!!.colorType = 0
            refresh.activity!!.makeContents.remove("device")
            refresh.activity!!.refreshByDatabase()
            refresh.activity!!.refreshSaveButton()
            refresh.activity!!.dismissInfinityProgress()
            // An empty device list closes the activity, after its device rows have already been
            // deleted above.
            if (jsonArray.length() == 0) {
                refresh.activity!!.finish()
            }
        }, Response.ErrorListener {
            // On failure only the progress is dismissed and a toast shown; the device rows already
            // written stay as they are.
            refresh.activity!!.dismissInfinityProgress()
            Toast.makeText(refresh.activity!!, refresh.activity!!.getString(R.string.toast_refresh_group_fail), Toast.LENGTH_SHORT).show()
        })
        // This uses a 20000 ms timeout and 0 retries, so the group request is attempted once.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        // The request goes to the app's one request queue.
        RecipeApplication.requestQueue.add(stringRequest)
    }

}
