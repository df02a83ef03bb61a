/*
 * Applies a server device list, the body of a Volley response, to the local SQLite rows of the
 * fragment's current hub (mainHdx), then fetches that user's groups. Devices held in deviceModel
 * that the response no longer lists are removed from lights groups, deleted, and the gap they
 * leave in the sequence numbers is closed. If no device rows are left, the hub's device and hub
 * rows are wiped and its hdx is taken out of the account's hdxList. Each response entry is then
 * inserted or updated as a hub row and a device row. Only after these writes does it queue a
 * GroupStringRequest carrying this listener, the shared ContentValues and the parsed array; a
 * closed or null database skips all of it and shows a failure toast.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.content.Context
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Stores nothing but the MainFragmentHome; every model, the database, mainHdx, hdxList and the
 * activity are reached through its home property.
 */
class MainFragmentHomeDeviceResponseListener(private val callback: MainFragmentHome) :
    Response.Listener<String> {
    // GroupStringRequestListener and the DR helpers reach the fragment through these.
    val refreshListener get() = callback
    val outer get() = callback

    /**
     * One ContentValues instance serves every write below and is cleared before each use, so
     * values from one row never carry into the next. It still holds the last entry's values when
     * it is handed to the group listener.
     */
    override fun onResponse(response: String) {
        // isOpen == true is false both for a closed database and for a null sqLiteDatabase, so
        // either case falls through to the failure toast at the end.
        if (callback.home.sqLiteDatabase?.isOpen == true) {
            val contentValues = ContentValues()

            // The body must be a JSON object whose "data" key holds an array; a missing key or
            // another type throws out of this method before any database write.
            val jsonData = JSONObject(response).get("data") as JSONArray

            // With no device in memory there is nothing to compare against, so the hub's device
            // and hub rows are wiped and the hub leaves the account. Because hubModel is also
            // cleared, a hub entry in the response is then inserted as a new hub row with a new
            // mainHdx.
            if (callback.home.deviceModel.size == 0) {
                callback.home.deviceModel.clear()
                callback.home.hubModel.clear()
                callback.home.sqLiteDatabase.delete(
                    "device",
                    "hdx = ${callback.home.mainHdx}",
                    null
                )
                callback.home.sqLiteDatabase.delete(
                    "hub",
                    "hdx = ${callback.home.mainHdx}",
                    null
                )

                // Scans the whole array and keeps the last index equal to mainHdx; -1 means the
                // hub is not listed and the array is left unchanged.
                var identifier = -1
                for (i in 0 until callback.home.hdxList.length()) {
                    if (callback.home.hdxList.get(i) == callback.home.mainHdx) {
                        identifier = i
                    }
                }
                if (identifier != -1) {
                    callback.home.hdxList.remove(identifier)
                }
                contentValues.clear()
                contentValues.put("hdxList", callback.home.hdxList.toString())

                // The account row to update is the one whose id equals the "id" string stored in
                // the SharedPreferences file named after the package.
                val preferences = callback.home.mainActivity.getSharedPreferences(
                    callback.home.mainActivity.packageName, Context.MODE_PRIVATE
                )

                callback.home.sqLiteDatabase.update(
                    "account", contentValues,
                    "id = ?",
                    arrayOf(preferences.getString("id", ""))
                )
            } else {

                // Refilled with the remaining rows' sequences after each deletion, so it is
                // cleared and reused for every deleted device.
                val ignoredDeviceSequenceList = ArrayList<Int>()
                for (i in 0 until callback.home.deviceModel.size) {
                    // The loop bound is the size taken when it starts, and getOrNull returns null
                    // for any index past the current size, so the loop does not throw if the list
                    // shrinks while it runs.
                    callback.home.deviceModel.getOrNull(i)?.let {

                        val ddx = it.ddx
                        val did = it.did

                        // a known device that the server no longer lists has been deleted
                        var isDeleted = true
                        // Every response entry is scanned without stopping at a match; the device
                        // survives if any entry's id equals its did.
                        for (j in 0 until jsonData.length()) {
                            val jsonObjectDeviceData = jsonData.getJSONObject(j)

                            // The id is taken in the order hubId, nodeId, irDeviceId, the same
                            // order the insert loop uses. An entry with isHub is therefore
                            // compared by its hubId even if it also has a nodeId.
                            val deviceTypeId: String =
                                when {
                                    jsonObjectDeviceData.has("isHub") -> jsonObjectDeviceData.getString(
                                        "hubId"
                                    )
                                    jsonObjectDeviceData.has("nodeId") -> jsonObjectDeviceData.getString(
                                        "nodeId"
                                    )
                                    jsonObjectDeviceData.has("irDeviceId") -> jsonObjectDeviceData.getString(
                                        "irDeviceId"
                                    )
                                    else -> ""
                                }

                            if (did == deviceTypeId) {
                                isDeleted = false
                            }
                        }

                        // A missing device is first removed from every lights group of this hub,
                        // then its row is deleted and the remaining sequences of the hub are
                        // rewritten.
                        if (isDeleted) {

                            // lightsGroupModel remove didList
                            callback.home.sqLiteDatabase.rawQuery(
                                String.format(
                                    callback.home.mainActivity.getString(R.string.query_select_lights_group_by_hdx),
                                    callback.home.mainHdx
                                ), null
                            ).use { cursorSelectLightsGroup ->
                                while (cursorSelectLightsGroup.moveToNext()) {

                                    // didList is stored as JSON array text, so it is wrapped as
                                    // the value of a data key before parsing; for example
                                    // ["d1","d2"] becomes {data:["d1","d2"]}.
                                    val jsonObjectLightsGroup = JSONObject(
                                        JSONTokener("{data:${cursorSelectLightsGroup.getString(cursorSelectLightsGroup.getColumnIndex("didList"))}}")
                                    )

                                    val jsonArrayLightsGroup =
                                        jsonObjectLightsGroup["data"] as JSONArray

                                    // Only the last position whose element equals did is kept, so
                                    // one occurrence is removed from each group.
                                    var index = -1
                                    for (j in 0 until jsonArrayLightsGroup.length()) {
                                        if (jsonArrayLightsGroup.get(j) == did) {
                                            index = j
                                        }
                                    }
                                    if (index != -1) {
                                        jsonArrayLightsGroup.remove(index)
                                    }

                                    val gdx =
                                        cursorSelectLightsGroup.getInt(cursorSelectLightsGroup.getColumnIndex("gdx"))
                                    // A group left with no devices is removed from
                                    // lightsGroupModel and from the table, where the SQL condition
                                    // keeps any row named 'all'. A group that still has devices
                                    // gets its shortened didList written back.
                                    if (jsonArrayLightsGroup.length() == 0) {
                                        for (j in 0 until callback.home.lightsGroupModel.size) {
                                            callback.home.lightsGroupModel.getOrNull(j)?.let {
                                                if (it.gdx == gdx) {
                                                    callback.home.lightsGroupModel.remove(
                                                        callback.home.lightsGroupModel[j]
                                                    )
                                                }
                                            }
                                        }
                                        callback.home.sqLiteDatabase.delete(
                                            "lightsGroup",
                                            "hdx = ${callback.home.mainHdx} AND gdx = $gdx AND name != 'all'",
                                            null
                                        )
                                    } else {
                                        contentValues.clear()
                                        contentValues.put(
                                            "didList",
                                            jsonArrayLightsGroup.toString()
                                        )
                                        // The write-back selects the group row by its gdx alone.
                                        callback.home.sqLiteDatabase.update(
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
                            val removedSequence = callback.home.sqLiteDatabase.rawQuery(
                                "SELECT sequence FROM device WHERE hdx = ${callback.home.mainHdx} AND ddx = $ddx",
                                null
                            ).use { cursor ->
                                if (cursor.moveToFirst()) cursor.getInt(0) else null
                            }
                            // Deletes by hdx and ddx, the row's local keys, rather than by did.
                            callback.home.sqLiteDatabase.delete(
                                "device",
                                "hdx = ${callback.home.mainHdx} AND ddx = $ddx",
                                null
                            )

                            // Re-reads the sequences of the rows still stored for this hub after
                            // the delete, so the values reflect every earlier deletion in this
                            // loop.
                            ignoredDeviceSequenceList.clear()
                            callback.home.sqLiteDatabase.rawQuery(
                                String.format(
                                    callback.home.mainActivity.getString(R.string.query_select_device_by_hdx),
                                    callback.home.mainHdx
                                ), null
                            ).use { cursorSelectDevice ->
                                while (cursorSelectDevice.moveToNext()) {
                                    ignoredDeviceSequenceList.add(
                                        cursorSelectDevice.getInt(cursorSelectDevice.getColumnIndex("sequence"))
                                    )
                                }
                            }

                            // The deleted device was the hub's last row. The same wipe as in the
                            // empty-model branch runs, and clearing deviceModel makes getOrNull
                            // return null for the remaining indexes of the outer loop, so no
                            // further device is checked.
                            if (ignoredDeviceSequenceList.size == 0) {
                                callback.home.deviceModel.clear()
                                callback.home.hubModel.clear()
                                callback.home.sqLiteDatabase.delete(
                                    "device",
                                    "hdx = ${callback.home.mainHdx}",
                                    null
                                )
                                callback.home.sqLiteDatabase.delete(
                                    "hub",
                                    "hdx = ${callback.home.mainHdx}",
                                    null
                                )

                                var identifier = -1
                                for (j in 0 until callback.home.hdxList.length()) {
                                    if (callback.home.hdxList.get(j) == callback.home.mainHdx) {
                                        identifier = j
                                    }
                                }
                                if (identifier != -1) {
                                    callback.home.hdxList.remove(identifier)
                                }
                                contentValues.clear()
                                contentValues.put(
                                    "hdxList",
                                    callback.home.hdxList.toString()
                                )

                                val preferences =
                                    callback.home.mainActivity.getSharedPreferences(
                                        callback.home.mainActivity.packageName,
                                        Context.MODE_PRIVATE
                                    )

                                callback.home.sqLiteDatabase.update(
                                    "account", contentValues,
                                    "id = ?",
                                    arrayOf(preferences.getString("id", ""))
                                )
                            } else {

                                // Closes the gap left by the deleted device. Every remaining
                                // sequence above the deleted one moves down by one. Example:
                                // sequences 0,1,2,3 with 1 deleted become 0,1,2.
                                for (j in 0 until ignoredDeviceSequenceList.size) {
                                    ignoredDeviceSequenceList.getOrNull(j)?.let {
                                        // Rows at or below removedSequence keep their value, and a
                                        // null removedSequence shifts nothing; each shifted row is
                                        // found by its current sequence value.
                                        if (removedSequence != null && it > removedSequence) {
                                            contentValues.clear()
                                            contentValues.put("sequence", it - 1)
                                            callback.home.sqLiteDatabase.update(
                                                "device",
                                                contentValues,
                                                "hdx = ${callback.home.mainHdx} AND sequence = $it",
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

            // add new devices and update existing ones
            for (i in 0 until jsonData.length()) {

                val jsonObjectDeviceData = jsonData.getJSONObject(i)

                // A hub entry overwrites hubId, productId and gatewayId on home, then builds the
                // hub row from those values. getInt throws JSONException if productId or gatewayId
                // is missing or cannot be read as an int.
                if (jsonObjectDeviceData.has("isHub")) {
                    callback.home.hubId = jsonObjectDeviceData.getString("hubId")
                    callback.home.productId = jsonObjectDeviceData.getInt("productId")
                    callback.home.gatewayId = jsonObjectDeviceData.getInt("gatewayId")

                    contentValues.clear()
                    contentValues.put("hid", callback.home.hubId)
                    contentValues.put("productId", callback.home.productId)
                    contentValues.put("gatewayId", callback.home.gatewayId)
                    contentValues.put("editable", true)

                    var isExist = false
                    // The hub counts as known when any hubModel entry has the same hid; this loop
                    // never adds to hubModel.
                    for (j in 0 until callback.home.hubModel.size) {
                        callback.home.hubModel.getOrNull(j)?.let {
                            if (callback.home.hubId == it.hid) {
                                isExist = true
                            }
                        }
                    }

                    if (!isExist) {
                        // insert returns the new row id, or -1 if the insert fails, and that id
                        // becomes mainHdx. Device entries after this point in the array are stored
                        // under it, while entries before it keep the previous mainHdx.
                        callback.home.mainHdx = callback.home.sqLiteDatabase.insert(
                            "hub", null, contentValues
                        ).toInt()

                        contentValues.clear()
                        contentValues.put("mainHdx", callback.home.mainHdx)

                        // The new hdx is appended to hdxList and written, together with mainHdx,
                        // into the account row's mainHdx and hdxList columns.
                        callback.home.hdxList.put(callback.home.mainHdx)
                        contentValues.put(
                            "hdxList",
                            callback.home.hdxList.toString()
                        )

                        val preferences =
                            callback.home.mainActivity.getSharedPreferences(
                                callback.home.mainActivity.packageName,
                                Context.MODE_PRIVATE
                            )

                        callback.home.sqLiteDatabase.update(
                            "account", contentValues,
                            "id = ?",
                            arrayOf(preferences.getString("id", ""))
                        )
                    } else {
                        // A known hub's row is updated at the current mainHdx, not looked up by
                        // hid.
                        callback.home.sqLiteDatabase.update(
                            "hub", contentValues,
                            "hdx = ${callback.home.mainHdx}",
                            null
                        )
                    }
                }

                // electType is read for every entry, so an entry without it throws JSONException.
                // This stops the loop, leaves the rows already written in place and never sends
                // the group request.
                val jsonObjectDeviceDataElectType =
                    jsonObjectDeviceData.getString("electType")

                // deviceType is assigned exactly once in each branch, as Kotlin requires for a
                // val. A node whose electType is "blind" counts as "appliance", any other node as
                // "lights", and an entry with none of the id keys gets an empty type.
                val deviceType: String
                val deviceTypeId: String =
                    when {
                        jsonObjectDeviceData.has("isHub") -> {
                            deviceType = "hub"
                            jsonObjectDeviceData.getString("hubId")
                        }
                        jsonObjectDeviceData.has("nodeId") -> {
                            deviceType = if (jsonObjectDeviceDataElectType == "blind") {
                                "appliance"
                            } else {
                                "lights"
                            }
                            jsonObjectDeviceData.getString("nodeId")
                        }
                        jsonObjectDeviceData.has("irDeviceId") -> {
                            deviceType = "appliance"
                            jsonObjectDeviceData.getString("irDeviceId")
                        }
                        else -> {
                            deviceType = ""
                            ""
                        }
                    }

                // Existence is judged against deviceModel as it stood before this loop, which
                // never adds to it, by comparing did.
                var isExist = false
                for (j in 0 until callback.home.deviceModel.size) {
                    callback.home.deviceModel.getOrNull(j)?.let {
                        if (deviceTypeId == it.did) {
                            isExist = true
                        }
                    }
                }

                contentValues.clear()
                contentValues.put("hdx", callback.home.mainHdx)
                // Every entry must carry hubId, address and connectivity; getString and getInt
                // throw JSONException when a key is absent.
                contentValues.put(
                    "hid",
                    jsonObjectDeviceData.getString("hubId")
                )
                contentValues.put("did", deviceTypeId)
                contentValues.put(
                    "address",
                    jsonObjectDeviceData.getInt("address")
                )
                // The type column joins the two words with a space: a nodeId entry with electType
                // "bulb" gives "lights bulb", and a blind node gives "appliance blind".
                contentValues.put(
                    "type",
                    "$deviceType $jsonObjectDeviceDataElectType"
                )

                if (jsonObjectDeviceData.has("name")) {
                    contentValues.put(
                        "name",
                        jsonObjectDeviceData.getString("name")
                    )
                } else {
                    contentValues.put(
                        "name",
                        callback.home.mainActivity.getString(R.string.unknown_name)
                    )
                }

                // contents holds state for each kind as JSON text. Bulbs and roomlights, whether
                // hub or node, keep power, colorType, functionType, color, brightness and an
                // optional isZigbeeUpdatable. Blind nodes keep functionType and optional controls,
                // and IR devices keep irId under aid plus controls. Any other hub or node
                // electType stores {}.
                val jsonObjectDeviceDataContents = JSONObject()
                when {
                    jsonObjectDeviceData.has("isHub") -> {
                        if (jsonObjectDeviceDataElectType == "bulb" || jsonObjectDeviceDataElectType == "roomlight") {
                            jsonObjectDeviceDataContents.put(
                                "power",
                                jsonObjectDeviceData.getString("power")
                            )
                            jsonObjectDeviceDataContents.put(
                                "colorType",
                                jsonObjectDeviceData.getInt("colorType")
                            )
                            jsonObjectDeviceDataContents.put(
                                "functionType",
                                jsonObjectDeviceData.getInt("functionType")
                            )
                            jsonObjectDeviceDataContents.put(
                                "color",
                                jsonObjectDeviceData.getString("color")
                            )
                            jsonObjectDeviceDataContents.put(
                                "brightness",
                                jsonObjectDeviceData.getInt("brightness")
                            )
                            if (jsonObjectDeviceData.has("isZigbeeUpdatable")) {
                                jsonObjectDeviceDataContents.put(
                                    "isZigbeeUpdatable",
                                    jsonObjectDeviceData.getBoolean("isZigbeeUpdatable")
                                )
                            }
                        }
                    }
                    jsonObjectDeviceData.has("nodeId") -> {
                        if (jsonObjectDeviceDataElectType == "bulb" || jsonObjectDeviceDataElectType == "roomlight") {
                            jsonObjectDeviceDataContents.put(
                                "power",
                                jsonObjectDeviceData.getString("power")
                            )
                            jsonObjectDeviceDataContents.put(
                                "colorType",
                                jsonObjectDeviceData.getInt("colorType")
                            )
                            jsonObjectDeviceDataContents.put(
                                "functionType",
                                jsonObjectDeviceData.getInt("functionType")
                            )
                            jsonObjectDeviceDataContents.put(
                                "color",
                                jsonObjectDeviceData.getString("color")
                            )
                            jsonObjectDeviceDataContents.put(
                                "brightness",
                                jsonObjectDeviceData.getInt("brightness")
                            )
                            if (jsonObjectDeviceData.has("isZigbeeUpdatable")) {
                                jsonObjectDeviceDataContents.put(
                                    "isZigbeeUpdatable",
                                    jsonObjectDeviceData.getBoolean("isZigbeeUpdatable")
                                )
                            }
                        } else if (jsonObjectDeviceDataElectType == "blind") {
                            jsonObjectDeviceDataContents.put(
                                "functionType",
                                jsonObjectDeviceData.getInt("functionType")
                            )
                            if (jsonObjectDeviceData.has("controls")) {
                                jsonObjectDeviceDataContents.put(
                                    "controls",
                                    jsonObjectDeviceData.getJSONArray("controls")
                                )
                            }
                        }
                    }
                    // IR entries must have irId and controls, or JSONException is thrown;
                    // temperature is kept only for an ac that reports it.
                    jsonObjectDeviceData.has("irDeviceId") -> {
                        jsonObjectDeviceDataContents.put(
                            "aid",
                            jsonObjectDeviceData.getString("irId")
                        )
                        jsonObjectDeviceDataContents.put(
                            "controls",
                            jsonObjectDeviceData.getJSONArray("controls")
                        )
                        if (jsonObjectDeviceDataElectType == "ac" && jsonObjectDeviceData.has("temperature")) {
                            jsonObjectDeviceDataContents.put(
                                "temperature",
                                jsonObjectDeviceData.getInt("temperature")
                            )
                        }
                    }
                }

                contentValues.put(
                    "contents",
                    jsonObjectDeviceDataContents.toString()
                )

                contentValues.put(
                    "connectivity",
                    jsonObjectDeviceData.getString("connectivity")
                )

                // addOn takes switchDevice first, then plug, and otherwise the literal "{}".
                when {
                    jsonObjectDeviceData.has("switchDevice") -> {
                        contentValues.put(
                            "addOn",
                            jsonObjectDeviceData.getString("switchDevice")
                        )
                    }
                    jsonObjectDeviceData.has("plug") -> {
                        contentValues.put(
                            "addOn",
                            jsonObjectDeviceData.getString("plug")
                        )
                    }
                    else -> {
                        contentValues.put("addOn", "{}")
                    }
                }

                // A new hub row gets sequence 0. Any other new device gets the number of rows
                // already stored for this hdx, which places it after them: with three rows at
                // sequences 0, 1 and 2, the new device gets 3.
                if (!isExist) {
                    callback.home.sqLiteDatabase.rawQuery(
                        String.format(
                            callback.home.mainActivity.getString(R.string.query_select_device_by_hdx),
                            callback.home.mainHdx
                        ), null
                    ).use { cursor ->
                        if (jsonObjectDeviceData.has("isHub")) {
                            contentValues.put("sequence", 0)
                        } else {
                            contentValues.put("sequence", cursor.count)
                        }

                        callback.home.sqLiteDatabase.insert(
                            "device",
                            null,
                            contentValues
                        )
                    }
                } else {
                    // Existing rows are matched by did within the current hdx. sequence is not in
                    // contentValues on this path, so an updated row keeps its position.
                    callback.home.sqLiteDatabase.update(
                        "device",
                        contentValues,
                        "hdx = ${callback.home.mainHdx} AND did = ?",
                        arrayOf(deviceTypeId)
                    )
                }
            }

            // Groups are fetched only after the device sync. The listener receives this object,
            // contentValues still holding the last entry's values, and the parsed jsonData.
            val groupStringRequest = GroupStringRequest(callback,
                Request.Method.GET,
                "https://api.vendor.example/prod/users/groups",
                GroupStringRequestListener<Any>(this, contentValues, jsonData),
                Response.ErrorListener {
                    // A failed group fetch ends the progress indicator and shows the same failure
                    // toast; the device rows written above stay in place.
                    callback.home.dismissInfinityProgress()
                    Toast.makeText(
                        callback.home.mainActivity,
                        callback.home.mainActivity.getString(R.string.toast_refresh_home_fail),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            )

            // A 20000 ms timeout with 0 retries gives one attempt of up to 20 seconds, and the
            // backoff multiplier has no effect because no retry happens.
            groupStringRequest.setRetryPolicy(
                DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            )
            // Queued on the application-wide RecipeApplication.requestQueue.
            RecipeApplication.requestQueue.add(groupStringRequest)
        } else {
            // With the database unavailable, the response is never parsed and nothing is written.
            callback.home.dismissInfinityProgress()
            Toast.makeText(
                callback.home.mainActivity,
                callback.home.mainActivity.getString(R.string.toast_refresh_home_fail),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
