/*
 * Applies the server's device list to the local SQLite tables for the activity's current hub index
 * hdx, then reloads the screen from the database. The response's "data" array is parsed once and
 * used in two passes. The first pass deletes local devices the server no longer reports, removes
 * them from light groups and closes up the remaining sequence numbers; it drops the whole hub when
 * no devices are left. The second pass upserts each server entry: a hub entry inserts or updates
 * the hub row, and every entry inserts or updates a device row. One ContentValues instance is
 * shared by all writes, and the activity's models, hdx and hdxList are read and changed in place,
 * so the order of the passes matters.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.content.SharedPreferences
import android.database.Cursor
import android.widget.Toast

import com.android.volley.Response
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

internal class EditListActivityDeviceResponseListener(private val refresher: EditListActivityRefreshByServer) :
    Response.Listener<String> {

    /**
     * Needs the activity's database to be open; otherwise nothing is written, and the failure
     * branch at the end runs instead. A body that is not JSON, or that lacks an array under
     * "data", throws before any write happens.
     */
    override fun onResponse(response: String) {
        if (this.refresher.activity.sqLiteDatabase != null && this.refresher.activity.sqLiteDatabase!!.isOpen) {
            // Every insert and update below reuses this one instance, and each use clears it first
            // so that keys from an earlier write are not carried into the next.
            val contentValues: ContentValues = ContentValues()
            val dataJsonArray: JSONArray = JSONObject(response).get("data") as JSONArray
            // With no local devices, the hub is treated as stale. Its device and hub rows are
            // deleted and its hdx leaves hdxList. Because hubModel is now empty, the upsert loop
            // below inserts any reported hub as a new row with a fresh hdx.
            if (this.refresher.activity.deviceModel.size == 0) {
                this.refresher.activity.deviceModel.clear()
                this.refresher.activity.hubModel.clear()
                // hdx is concatenated into the where clause as a number, so only rows belonging to
                // this hub index are deleted.
                this.refresher.activity.sqLiteDatabase!!.delete(
                    "device",
                    "hdx = " + this.refresher.activity.hdx,
                    null
                )
                this.refresher.activity.sqLiteDatabase!!.delete(
                    "hub",
                    "hdx = " + this.refresher.activity.hdx,
                    null
                )
                // The loop keeps the last position in hdxList that equals hdx. For example, with
                // hdxList [3, 7] and hdx 7 it gives index 1, and [3] is left after the removal;
                // when there is no match, the list is left as it is.
                var hdxIndex: Int = -1
                for (i in 0 until this.refresher.activity.hdxList.length()) {
                    if (this.refresher.activity.hdxList.get(i) == this.refresher.activity.hdx) {
                        hdxIndex = i
                    }
                }
                if (hdxIndex != -1) {
                    this.refresher.activity.hdxList.remove(hdxIndex)
                }
                // The account row stores hdxList as JSON text, so the shortened list is written
                // back. The row is found by the "id" saved in the package-named private shared
                // preferences.
                contentValues.clear()
                contentValues.put("hdxList", this.refresher.activity.hdxList.toString())
                val sharedPref: SharedPreferences =
                    this.refresher.activity.getSharedPreferences(
                        this.refresher.activity.packageName,
                        0
                    )
                this.refresher.activity.sqLiteDatabase!!.update(
                    "account",
                    contentValues,
                    "id = ?",
                    arrayOf(sharedPref.getString("id", ""))
                )
            } else {
                // Remove local devices that the server no longer reports
                val hdxDeleteArray: ArrayList<Int> = ArrayList<Int>()
                // Each local model entry is checked against the full server list, and its ddx and
                // did must both be non-null. The sequence list is reused for every device that
                // gets removed.
                for (index in 0 until this.refresher.activity.deviceModel.size) {
                    if (this.refresher.activity.deviceModel.getOrNull(index) != null) {
                        val ddx: Int = this.refresher.activity.deviceModel[index].ddx!!
                        val did: String = this.refresher.activity.deviceModel[index].did!!
                        var deleteState: Boolean = true
                        for (j in 0 until dataJsonArray.length()) {
                            val jsonObject: JSONObject = dataJsonArray.getJSONObject(j)
                            // The id is chosen with the same precedence as the upsert loop: hubId
                            // when isHub is present, then nodeId, then irDeviceId, and otherwise
                            // an empty string.
                            val id: String = if (jsonObject.has("isHub")) {
                                jsonObject.getString("hubId")
                            } else if (jsonObject.has("nodeId")) {
                                jsonObject.getString("nodeId")
                            } else {
                                if (jsonObject.has("irDeviceId")) {
                                    jsonObject.getString("irDeviceId")
                                } else {
                                    ""
                                }
                            }
                            if (did == id) {
                                deleteState = false
                            }
                        }
                        // An unmatched device is first taken out of every light group's didList.
                        // Then its own row is deleted and the hub's sequence numbers are
                        // compacted.
                        if (deleteState) {
                            this.refresher.activity.sqLiteDatabase!!.rawQuery(
                                String.format(
                                    this.refresher.activity.getString(R.string.query_select_lights_group_by_hdx),
                                    this.refresher.activity.hdx
                                ), null
                            ).use { cursor: Cursor ->
                                while (cursor.moveToNext()) {
                                    // Each row returned by this query carries a didList column,
                                    // stored as JSON array text, and a gdx column.
                                    val didListIndex: Int = cursor.getColumnIndex("didList")
                                    // Wrapping the stored text as the value of a data key lets
                                    // JSONObject parse it. For example, ["a","b"] becomes
                                    // {data:["a","b"]}, whose data entry is the array itself.
                                    val dataArray: JSONObject = JSONObject(
                                        JSONTokener(
                                            "{data:" + cursor.getString(
                                                didListIndex
                                            ) + "}"
                                        )
                                    )
                                    val didJsonArray: JSONArray = dataArray.get("data") as JSONArray
                                    // Only the last matching position is removed, so a did listed
                                    // twice in one group keeps one copy.
                                    var targetIndex: Int = -1
                                    for (k in 0 until didJsonArray.length()) {
                                        if (didJsonArray.get(k) == did) {
                                            targetIndex = k
                                        }
                                    }
                                    if (targetIndex != -1) {
                                        didJsonArray.remove(targetIndex)
                                    }
                                    val gdxIndex: Int = cursor.getColumnIndex("gdx")
                                    val gdx: Int = cursor.getInt(gdxIndex)
                                    // A group left with no members is dropped from both
                                    // lightsGroupModel and the lightsGroup table; otherwise only
                                    // its didList text is rewritten.
                                    if (didJsonArray.length() == 0) {
                                        for (k in 0 until this.refresher.activity.lightsGroupModel.size) {
                                            if (this.refresher.activity.lightsGroupModel.getOrNull(
                                                    k
                                                ) != null && this.refresher.activity.lightsGroupModel[k].gdx == gdx
                                            ) {
                                                this.refresher.activity.lightsGroupModel.remove(
                                                    this.refresher.activity.lightsGroupModel[k]
                                                )
                                            }
                                        }
                                        this.refresher.activity.sqLiteDatabase!!.delete(
                                            "lightsGroup",
                                            "hdx = " + this.refresher.activity.hdx + " AND gdx = " + gdx,
                                            null
                                        )
                                    } else {
                                        contentValues.clear()
                                        contentValues.put(
                                            "didList",
                                            didJsonArray.toString()
                                        )
                                        this.refresher.activity.sqLiteDatabase!!.update(
                                            "lightsGroup",
                                            contentValues,
                                            "gdx = $gdx",
                                            null
                                        )
                                    }
                                }
                            }
                            // Read before the delete; earlier removals may have shifted it.
                            // A row already gone (another refresh deleted it) leaves no gap to close.
                            val removedSequence = this.refresher.activity.sqLiteDatabase!!.rawQuery(
                                "SELECT sequence FROM device WHERE hdx = " + this.refresher.activity.hdx + " AND ddx = " + ddx,
                                null
                            ).use { cursor: Cursor ->
                                if (cursor.moveToFirst()) cursor.getInt(0) else null
                            }
                            // The device is deleted by ddx within this hdx, after its old sequence
                            // has been captured above.
                            this.refresher.activity.sqLiteDatabase!!.delete(
                                "device",
                                "hdx = " + this.refresher.activity.hdx + " AND ddx = " + ddx,
                                null
                            )
                            // The list is refilled with the sequence of every device still stored
                            // for this hdx after the delete; these values drive both the empty-hub
                            // check and the renumbering below.
                            hdxDeleteArray.clear()
                            this.refresher.activity.sqLiteDatabase!!.rawQuery(
                                String.format(
                                    this.refresher.activity.getString(R.string.query_select_device_by_hdx),
                                    this.refresher.activity.hdx
                                ), null
                            )
                                .use { cursor: Cursor ->
                                    while (cursor.moveToNext()) {
                                        val targetIndex: Int = cursor.getColumnIndex("sequence")
                                        hdxDeleteArray.add(cursor.getInt(targetIndex))
                                    }
                                }
                            // No devices remain for this hub, so it is dropped in the same way as
                            // in the empty-model branch above, including removing hdx from the
                            // account's hdxList.
                            if (hdxDeleteArray.size == 0) {
                                this.refresher.activity.deviceModel.clear()
                                this.refresher.activity.hubModel.clear()
                                this.refresher.activity.sqLiteDatabase!!.delete(
                                    "device",
                                    "hdx = " + this.refresher.activity.hdx,
                                    null
                                )
                                this.refresher.activity.sqLiteDatabase!!.delete(
                                    "hub",
                                    "hdx = " + this.refresher.activity.hdx,
                                    null
                                )
                                var hdxIndex: Int = -1
                                for (i in 0 until this.refresher.activity.hdxList.length()) {
                                    if (this.refresher.activity.hdxList.get(i) == this.refresher.activity.hdx) {
                                        hdxIndex = i
                                    }
                                }
                                if (hdxIndex != -1) {
                                    this.refresher.activity.hdxList.remove(hdxIndex)
                                }
                                contentValues.clear()
                                contentValues.put(
                                    "hdxList",
                                    this.refresher.activity.hdxList.toString()
                                )
                                val sharedPref: SharedPreferences =
                                    this.refresher.activity.getSharedPreferences(
                                        this.refresher.activity.packageName,
                                        0
                                    )
                                this.refresher.activity.sqLiteDatabase!!.update(
                                    "account",
                                    contentValues,
                                    "id = ?",
                                    arrayOf(sharedPref.getString("id", ""))
                                )
                            } else {
                                // Close the gap left in the sequence by the removed device
                                for (position in 0 until hdxDeleteArray.size) {
                                    if (hdxDeleteArray.getOrNull(position) != null) {
                                        val originalSequence: Int = hdxDeleteArray[position]
                                        // Every device above the removed position moves down by
                                        // one. For example, sequences 0,1,2,3 with 1 removed leave
                                        // 0,2,3, which become 0,1,2. When no sequence was read,
                                        // nothing is renumbered.
                                        if (removedSequence != null && originalSequence > removedSequence) {
                                            contentValues.clear()
                                            contentValues.put("sequence", originalSequence - 1)
                                            // Rows are matched by their old sequence value within
                                            // this hdx, not by ddx.
                                            this.refresher.activity.sqLiteDatabase!!.update(
                                                "device",
                                                contentValues,
                                                "hdx = " + this.refresher.activity.hdx + " AND sequence = " + originalSequence,
                                                null
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Second pass: upsert every server entry. Each entry must carry electType, hubId,
            // address and connectivity, and hub entries also need productId and gatewayId.
            // Otherwise getString or getInt throws, and the rest of this method, including the
            // reload and the progress dismissal, is skipped.
            for (index in 0 until dataJsonArray.length()) {
                var id: String = ""
                var type: String = ""
                val jsonObject: JSONObject = dataJsonArray.getJSONObject(index)
                // A hub entry also sets the activity's hubId, productId and gatewayId; a later hub
                // entry in the same list overwrites them.
                if (jsonObject.has("isHub")) {
                    id = jsonObject.getString("hubId")
                    this.refresher.activity.hubId = id
                    this.refresher.activity.productId = jsonObject.getInt("productId")
                    this.refresher.activity.gatewayId = jsonObject.getInt("gatewayId")
                    contentValues.clear()
                    contentValues.put("hid", this.refresher.activity.hubId)
                    contentValues.put("productId", this.refresher.activity.productId)
                    contentValues.put("gatewayId", this.refresher.activity.gatewayId)
                    contentValues.put("editable", true)
                    // Matching hubId against the hid of each hubModel entry decides between
                    // updating and inserting the hub row.
                    var hubChecker: Boolean = false
                    for (i in 0 until this.refresher.activity.hubModel.size) {
                        if (this.refresher.activity.hubModel.getOrNull(i) != null
                            && this.refresher.activity.hubId == this.refresher.activity.hubModel[i].hid
                        ) {
                            hubChecker = true
                        }
                    }
                    if (!hubChecker) {
                        // insert returns the new row id, or -1 on failure, and that value becomes
                        // hdx. So every device row written after this point in the loop is tied to
                        // the new hub.
                        this.refresher.activity.hdx =
                            this.refresher.activity.sqLiteDatabase!!.insert(
                                "hub",
                                null,
                                contentValues
                            ).toInt()
                        contentValues.clear()
                        // The new hdx becomes the account's mainHdx and is appended to hdxList;
                        // both values are saved on the account row.
                        contentValues.put("mainHdx", this.refresher.activity.hdx)
                        this.refresher.activity.hdxList.put(this.refresher.activity.hdx)
                        contentValues.put("hdxList", this.refresher.activity.hdxList.toString())
                        val sharedPref: SharedPreferences =
                            this.refresher.activity.getSharedPreferences(
                                this.refresher.activity.packageName,
                                0
                            )
                        this.refresher.activity.sqLiteDatabase!!.update(
                            "account",
                            contentValues,
                            "id = ?",
                            arrayOf(sharedPref.getString("id", ""))
                        )
                    } else {
                        // A hub that is already known has its row at the current hdx refreshed
                        // with the hid, productId, gatewayId and editable values set above.
                        this.refresher.activity.sqLiteDatabase!!.update(
                            "hub",
                            contentValues,
                            "hdx = " + this.refresher.activity.hdx,
                            null
                        )
                    }
                }
                // The id and type are worked out again here for the device row. For example, a
                // nodeId entry with electType blind is stored as type "appliance blind", one with
                // bulb as "lights bulb", and a hub with bulb as "hub bulb". An entry with none of
                // the three id keys keeps an empty id.
                val electType: String = jsonObject.getString("electType")
                if (jsonObject.has("isHub")) {
                    id = jsonObject.getString("hubId")
                    type = "hub"
                } else {
                    if (jsonObject.has("nodeId")) {
                        id = jsonObject.getString("nodeId")
                        type = if (electType == "blind") {
                            "appliance"
                        } else {
                            "lights"
                        }
                    } else {
                        if (jsonObject.has("irDeviceId")) {
                            id = jsonObject.getString("irDeviceId")
                            type = "appliance"
                        }
                    }
                }
                // A local device with the same did means the row is updated in place; otherwise a
                // new row is inserted.
                var didChecker: Boolean = false
                for (i in 0 until this.refresher.activity.deviceModel.size) {
                    if (this.refresher.activity.deviceModel.getOrNull(i) != null && id == this.refresher.activity.deviceModel[i].did) {
                        didChecker = true
                    }
                }
                contentValues.clear()
                contentValues.put("hdx", this.refresher.activity.hdx)
                // hid is read from every entry's hubId, not only from hub entries.
                contentValues.put("hid", jsonObject.getString("hubId"))
                contentValues.put("did", id)
                contentValues.put("address", jsonObject.getInt("address"))
                contentValues.put("type", type + " " + electType)
                if (jsonObject.has("name")) {
                    contentValues.put("name", jsonObject.getString("name"))
                } else {
                    contentValues.put("name", this.refresher.activity.getString(R.string.unknown_name))
                }

                // contents holds a per-kind JSON subset. Bulb or roomlight hubs and nodes get the
                // light fields, blind nodes get functionType and controls, and IR devices get aid
                // (taken from irId), controls and, for ac, an optional temperature. Any other
                // combination stores an empty object.
                val jsonObject2: JSONObject = JSONObject()
                if (jsonObject.has("isHub")) {
                    if (electType == "bulb" || electType == "roomlight") {
                        jsonObject2.put("power", jsonObject.getString("power"))
                        jsonObject2.put("colorType", jsonObject.getInt("colorType"))
                        jsonObject2.put("functionType", jsonObject.getInt("functionType"))
                        jsonObject2.put("color", jsonObject.getString("color"))
                        jsonObject2.put("brightness", jsonObject.getInt("brightness"))
                        if (jsonObject.has("isZigbeeUpdatable")) {
                            jsonObject2.put(
                                "isZigbeeUpdatable",
                                jsonObject.getBoolean("isZigbeeUpdatable")
                            )
                        }
                    }
                } else {
                    if (jsonObject.has("nodeId")) {
                        if (electType == "bulb" || electType == "roomlight") {
                            jsonObject2.put("power", jsonObject.getString("power"))
                            jsonObject2.put("colorType", jsonObject.getInt("colorType"))
                            jsonObject2.put("functionType", jsonObject.getInt("functionType"))
                            jsonObject2.put("color", jsonObject.getString("color"))
                            jsonObject2.put("brightness", jsonObject.getInt("brightness"))
                            if (jsonObject.has("isZigbeeUpdatable")) {
                                jsonObject2.put(
                                    "isZigbeeUpdatable",
                                    jsonObject.getBoolean("isZigbeeUpdatable")
                                )
                            }
                        } else if (electType == "blind") {
                            jsonObject2.put("functionType", jsonObject.getInt("functionType"))
                            jsonObject2.put("controls", jsonObject.getJSONArray("controls"))
                        }
                    } else {
                        if (jsonObject.has("irDeviceId")) {
                            jsonObject2.put("aid", jsonObject.getString("irId"))
                            jsonObject2.put("controls", jsonObject.getJSONArray("controls"))
                            if (electType == "ac" && jsonObject.has("temperature")) {
                                jsonObject2.put("temperature", jsonObject.getInt("temperature"))
                            }
                        }
                    }
                }
                contentValues.put("contents", jsonObject2.toString())
                contentValues.put("connectivity", jsonObject.getString("connectivity"))
                // addOn stores the switchDevice text if present, otherwise the plug text,
                // otherwise an empty JSON object.
                if (jsonObject.has("switchDevice")) {
                    contentValues.put("addOn", jsonObject.getString("switchDevice"))
                } else if (jsonObject.has("plug")) {
                    contentValues.put("addOn", jsonObject.getString("plug"))
                } else {
                    contentValues.put("addOn", "{}")
                }
                // The update matches by did within the current hdx and does not touch sequence, so
                // the existing order survives a refresh.
                if (didChecker) {
                    this.refresher.activity.sqLiteDatabase!!.update(
                        "device",
                        contentValues,
                        "hdx = " + this.refresher.activity.hdx + " AND did = ?",
                        arrayOf(id)
                    )
                } else {
                    // The count of devices already stored for this hdx is read before the insert,
                    // so it is the next free position.
                    this.refresher.activity.sqLiteDatabase!!.rawQuery(
                        String.format(
                            this.refresher.activity.getString(R.string.query_select_device_by_hdx),
                            this.refresher.activity.hdx
                        ), null
                    ).use { cursor ->
                        // Hubs come first; other devices are appended at the end
                        if (jsonObject.has("isHub")) {
                            contentValues.put("sequence", 0)
                        } else {
                            // For example, with stored sequences 0, 1 and 2 the count is 3, and
                            // the new device is appended as sequence 3.
                            contentValues.put("sequence", cursor.count)
                        }
                        this.refresher.activity.sqLiteDatabase!!.insert("device", null, contentValues)
                    }
                }
            }
            // refreshByDatabase runs only after every write above, so anything it reads reflects
            // this whole response.
            this.refresher.activity.getServerFinished = true
            this.refresher.activity.refreshByDatabase()
            this.refresher.activity.dismissInfinityProgress()
        } else {
            // With no open database, the progress indicator is hidden, the failure toast is shown
            // and the activity is finished.
            this.refresher.activity.dismissInfinityProgress()
            Toast.makeText(
                this.refresher.activity,
                this.refresher.activity.getString(R.string.toast_refresh_device_fail),
                Toast.LENGTH_SHORT
            ).show()
            this.refresher.activity.finish()
        }
    }
}
