/*
 * Syncs the local SQLite hub and device tables for the current mainHdx with the device list a
 * server returns, then starts a follow-up JSON request. The response string is parsed once into
 * its data array. A first pass removes local devices whose id is no longer listed, takes them out
 * of light groups and closes gaps in the sequence column. A second pass inserts or updates hub and
 * device rows from each server item. All state is reached through action.energy, and a single
 * ContentValues object carries every insert and update.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.content.Context
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Volley success listener for the device list GET that MainFragmentEnergyRefreshByServerAction
 * queues. It holds that action to reach the shared MainFragmentEnergy state.
 */
internal class MainFragmentEnergyRefreshByServer1DeviceStringRequest2(private val action: MainFragmentEnergyRefreshByServerAction) :
    Response.Listener<String> {
    /**
     * Exposes the owning action to holders of this listener, such as the request objects built
     * below that receive it.
     */
    val parent get() = action
    override fun onResponse(response: String) {
        // Nothing is parsed or written unless the database has been initialised and is still open.
        // Otherwise the else branch shows the failure toast.
        if (action.energy.sqLiteDatabaseInitialized && action.energy.sqLiteDatabase.isOpen) {
            // Every insert and update below shares this instance, so each use clears it first.
            // Without the clear, leftover keys such as hdxList would be written into the next
            // table's row.
            val contentsValues = ContentValues()
            // The response must be an object whose "data" is a JSON array. Anything else is
            // reported as a failed refresh before any row is touched.
            val jsonArray = try {
                JSONObject(response).getJSONArray("data")
            } catch (e: JSONException) {
                MainFragmentEnergyDeviceErrorListener(action).onErrorResponse(ParseError(e))
                return
            }
            // An empty in-memory device list means no local device can be matched. Every device
            // and hub row for mainHdx is dropped, and mainHdx is taken out of hdxList before the
            // server items are written.
            if (action.energy.deviceModel.size == 0) {
                action.energy.deviceModel.clear()
                action.energy.hubModel.clear()
                action.energy.sqLiteDatabase.delete("device", "hdx = " + action.energy.mainHdx, null)
                action.energy.sqLiteDatabase.delete("hub", "hdx = " + action.energy.mainHdx, null)
                // Finds the last position holding mainHdx. A result of -1 means it is not listed,
                // and hdxList stays as it is.
                var hdxListIndex = -1
                for (j in 0 until action.energy.hdxList.length()) {
                    if (action.energy.hdxList[j] == action.energy.mainHdx) {
                        hdxListIndex = j
                    }
                }
                if (hdxListIndex != -1) {
                    action.energy.hdxList.remove(hdxListIndex)
                }
                contentsValues.clear()
                // The shortened list is saved as text on the account row whose id matches the id
                // in the app's private SharedPreferences. An empty string is used when no id is
                // stored.
                contentsValues.put("hdxList", action.energy.hdxList.toString())
                val sharedPreferences =
                    action.energy.mainActivity.getSharedPreferences(
                        action.energy.mainActivity.packageName,
                        Context.MODE_PRIVATE
                    )
                action.energy.sqLiteDatabase.update(
                    "account",
                    contentsValues,
                    "id = '" + sharedPreferences.getString("id", "") + "'",
                    null
                )
            } else {
                // Each locally known device is checked against the server list. For each removed
                // device, sequenceList is refilled with the sequence values still stored for
                // mainHdx.
                val sequenceList = ArrayList<Int>()
                for (l in 0 until action.energy.deviceModel.size) {
                    // getOrNull matters here. If a removal below empties the table, deviceModel is
                    // cleared while this loop's range is still fixed at the old size, so the
                    // remaining indexes yield null and are skipped.
                    if (action.energy.deviceModel.getOrNull(l) != null) {
                        val ddx = action.energy.deviceModel[l].ddx
                        val did = action.energy.deviceModel[l].did
                        var exist = false
                        for (j in 0 until jsonArray.length()) {
                            val itemObject = jsonArray.getJSONObject(j)
                            // A server item is identified by hubId when isHub is present, else by
                            // nodeId, else by irDeviceId. An item with none of these compares as
                            // an empty string.
                            var serverDid = if (itemObject.has("isHub")) {
                                itemObject.getString("hubId")
                            } else if (itemObject.has("nodeId")) {
                                itemObject.getString("nodeId")
                            } else if (itemObject.has("irDeviceId")) {
                                itemObject.getString("irDeviceId")
                            } else {
                                ""
                            }
                            if (did == serverDid) {
                                exist = true
                            }
                        }
                        // A local device missing from the server list is removed, first from every
                        // light group of mainHdx and then from the device table.
                        if (!exist) {
                            val query = action.energy.sqLiteDatabase
                            val string = action.energy.mainActivity.getString(R.string.query_select_lights_group_by_hdx)
                            val querySql = String.format(string, action.energy.mainHdx)
                            query.rawQuery(querySql, null).use { cursor ->
                                while (cursor.moveToNext()) {
                                    // didList is stored as JSON array text. Wrapping it as
                                    // {data:...} lets JSONTokener parse it into an object whose
                                    // data member is that array.
                                    val didJSonObject = JSONObject(JSONTokener("{data:" + cursor.getString(cursor.getColumnIndex("didList")) + "}"))
                                    val didArray = didJSonObject["data"] as JSONArray
                                    var didListIndex = -1
                                    for (j in 0 until didArray.length()) {
                                        if (didArray[j] == did) {
                                            didListIndex = j
                                        }
                                    }
                                    if (didListIndex != -1) {
                                        didArray.remove(didListIndex)
                                    }
                                    val gdx = cursor.getInt(cursor.getColumnIndex("gdx"))
                                    // A group left with no members is deleted unless its name is
                                    // 'all'; otherwise its shortened list is written back. For
                                    // example, ["a","b"] minus "a" is saved as ["b"].
                                    if (didArray.length() == 0) {
                                        action.energy.sqLiteDatabase.delete("lightsGroup", "hdx = " + action.energy.mainHdx + " AND gdx = " + gdx + " AND name != 'all'", null)
                                    } else {
                                        contentsValues.clear()
                                        contentsValues.put("didList", didArray.toString())
                                        action.energy.sqLiteDatabase.update("lightsGroup", contentsValues, "gdx = $gdx", null)
                                    }
                                }
                            }
                            // Read before the delete; earlier removals may have shifted it.
                            // A row already gone (another refresh deleted it) leaves no gap to close.
                            val removedSequence = action.energy.sqLiteDatabase.rawQuery("SELECT sequence FROM device WHERE hdx = " + action.energy.mainHdx + " AND ddx = " + ddx, null).use { cursor ->
                                if (cursor.moveToFirst()) cursor.getInt(0) else null
                            }
                            // Deletes the device row by ddx. The remaining sequences are then read
                            // back to see whether any row is left for mainHdx.
                            action.energy.sqLiteDatabase.delete("device", "hdx = " + action.energy.mainHdx + " AND ddx = " + ddx, null)
                            sequenceList.clear()
                            val query2 = action.energy.sqLiteDatabase
                            val string2 = action.energy.mainActivity.getString(R.string.query_select_device_by_hdx)
                            val querySql2 = String.format(string2, action.energy.mainHdx)
                            query2.rawQuery(querySql2, null).use { cursor ->
                                while (cursor.moveToNext()) {
                                    sequenceList.add(cursor.getInt(cursor.getColumnIndex("sequence")))
                                }
                            }
                            // When no row is left for mainHdx, the same teardown as the
                            // empty-model case runs. Clearing deviceModel also ends matching for
                            // the remaining iterations of the outer loop.
                            if (sequenceList.size == 0) {
                                action.energy.deviceModel.clear()
                                action.energy.hubModel.clear()
                                action.energy.sqLiteDatabase.delete("device", "hdx = " + action.energy.mainHdx, null)
                                action.energy.sqLiteDatabase.delete("hub", "hdx = " + action.energy.mainHdx, null)
                                var hdxListIndex = -1
                                for (j in 0 until action.energy.hdxList.length()) {
                                    if (action.energy.hdxList[j] == action.energy.mainHdx) {
                                        hdxListIndex = j
                                    }
                                }
                                if (hdxListIndex != -1) {
                                    action.energy.hdxList.remove(hdxListIndex)
                                }
                                contentsValues.clear()
                                contentsValues.put("hdxList", action.energy.hdxList.toString())
                                val sharedPreferences =
                                    action.energy.mainActivity.getSharedPreferences(
                                        action.energy.mainActivity.packageName,
                                        Context.MODE_PRIVATE
                                    )
                                action.energy.sqLiteDatabase.update(
                                    "account",
                                    contentsValues,
                                    "id = '" + sharedPreferences.getString("id", "") + "'",
                                    null
                                )
                            } else {
                                // Closes the gap left by the removed device by shifting every
                                // higher sequence down by one. For example, 0,1,2,3 with 1 removed
                                // leaves 0,2,3, which become 0,1,2. Nothing moves when
                                // removedSequence is null.
                                for (sequence in 0 until sequenceList.size) {
                                    if (sequenceList.getOrNull(sequence) != null) {
                                        val dbSequence = sequenceList[sequence]
                                        if (removedSequence != null && dbSequence > removedSequence) {
                                            contentsValues.clear()
                                            contentsValues.put("sequence", (dbSequence - 1))
                                            action.energy.sqLiteDatabase.update("device", contentsValues, "hdx = " + action.energy.mainHdx + " AND sequence = " + dbSequence, null)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // In the second pass, every server item becomes a row of the device table under the
            // current mainHdx. Hub items are also written to the hub table first.
            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.getJSONObject(i)
                if (item.has("isHub")) {
                    val hubId = item.getString("hubId")
                    val productId = item.getInt("productId")
                    val gatewayId = item.getInt("gatewayId")
                    contentsValues.clear()
                    contentsValues.put("hid", hubId)
                    contentsValues.put("productId", productId)
                    contentsValues.put("gatewayId", gatewayId)
                    contentsValues.put("editable", true)
                    // hubModel is searched by hid to decide between inserting and updating the hub
                    // row.
                    var exist = false
                    for (j in 0 until action.energy.hubModel.size) {
                        if (action.energy.hubModel.getOrNull(j) != null) {
                            if (hubId == action.energy.hubModel[j].hid) {
                                exist = true
                                break
                            }
                        }
                    }
                    if (!exist) {
                        // For an unknown hub, the rowid of the new hub row becomes mainHdx and is
                        // appended to hdxList, and both are saved on the account row. Device rows
                        // written later in this loop therefore carry the new mainHdx.
                        action.energy.mainHdx = action.energy.sqLiteDatabase.insert("hub", null, contentsValues).toInt()
                        contentsValues.clear()
                        contentsValues.put("mainHdx", action.energy.mainHdx)
                        action.energy.hdxList.put(action.energy.mainHdx)
                        contentsValues.put("hdxList", action.energy.hdxList.toString())
                        val sharedPreferences =
                            action.energy.mainActivity.getSharedPreferences(
                                action.energy.mainActivity.packageName,
                                Context.MODE_PRIVATE
                            )
                        action.energy.sqLiteDatabase.update(
                            "account",
                            contentsValues,
                            "id = '" + sharedPreferences.getString("id", "") + "'",
                            null
                        )
                    } else {
                        // For a known hub, its fields are written to the hub row at the current
                        // mainHdx.
                        action.energy.sqLiteDatabase.update("hub", contentsValues, "hdx = " + action.energy.mainHdx, null)
                    }
                }
                //寫入裝置到資料庫中
                val electType = item.getString("electType")
                // type is a category prefix: hub for hub items, lights for nodeId items, and
                // appliance for irDeviceId items or for nodeId items whose electType is blind. It
                // is stored together with electType, so a nodeId item with electType bulb gets
                // "lights bulb".
                var type = ""
                var serverDid = ""
                if (item.has("isHub")) {
                    type = "hub"
                    serverDid = item.getString("hubId")
                } else if (item.has("nodeId")) {
                    type = if (electType == "blind") {
                        //新增窗簾分類
                        "appliance"
                    } else "lights"
                    serverDid = item.getString("nodeId")
                } else if (item.has("irDeviceId")) {
                    type = "appliance"
                    serverDid = item.getString("irDeviceId")
                }
                // Whether a device already exists is decided by did against the in-memory
                // deviceModel, not against the database.
                var exist = false
                for (j in 0 until action.energy.deviceModel.size) {
                    if (action.energy.deviceModel.getOrNull(j) != null) {
                        if (serverDid == action.energy.deviceModel[j].did) {
                            exist = true
                            break
                        }
                    }
                }
                contentsValues.clear()
                contentsValues.put("hdx", action.energy.mainHdx)
                // Every item's hid column takes its hubId, not only the hub items'.
                contentsValues.put("hid", item.getString("hubId"))
                contentsValues.put("did", serverDid)
                contentsValues.put("address", item.getInt("address"))
                contentsValues.put("type", "$type $electType")
                if (item.has("name")) {
                    contentsValues.put("name", item.getString("name"))
                } else {
                    contentsValues.put("name", action.energy.mainActivity.getString(R.string.unknown_name))
                }
                // contents holds kind-specific properties as JSON text. Bulb and roomlight items
                // from hub or nodeId entries get their lighting state, blinds get functionType and
                // optional controls, and irDeviceId items get irId under aid plus controls and an
                // ac temperature. Any other combination stores {}.
                val propertiesObject = JSONObject()
                if (item.has("isHub")) {
                    if (electType == "bulb" || electType == "roomlight") {
                        propertiesObject.put("power", item.getString("power"))
                        propertiesObject.put("colorType", item.getInt("colorType"))
                        propertiesObject.put("functionType", item.getInt("functionType"))
                        propertiesObject.put("color", item.getString("color"))
                        propertiesObject.put("brightness", item.getInt("brightness"))
                        if (item.has("isZigbeeUpdatable")) {
                            propertiesObject.put("isZigbeeUpdatable", item.getBoolean("isZigbeeUpdatable"))
                        }
                    }
                } else if (item.has("nodeId")) {
                    if (electType == "bulb" || electType == "roomlight") {
                        propertiesObject.put("power", item.getString("power"))
                        propertiesObject.put("colorType", item.getInt("colorType"))
                        propertiesObject.put("functionType", item.getInt("functionType"))
                        propertiesObject.put("color", item.getString("color"))
                        propertiesObject.put("brightness", item.getInt("brightness"))
                        if (item.has("isZigbeeUpdatable")) {
                            propertiesObject.put("isZigbeeUpdatable", item.getBoolean("isZigbeeUpdatable"))
                        }
                    } else if (electType == "blind") {
                        propertiesObject.put("functionType", item.getInt("functionType"))
                        if (item.has("controls")) {
                            propertiesObject.put("controls", item.getJSONArray("controls"))
                        }
                    }
                } else if (item.has("irDeviceId")) {
                    propertiesObject.put("aid", item.getString("irId"))
                    propertiesObject.put("controls", item.getJSONArray("controls"))
                    if (electType == "ac" && item.has("temperature")) {
                        propertiesObject.put("temperature", item.getInt("temperature"))
                    }
                }
                contentsValues.put("contents", propertiesObject.toString())
                contentsValues.put("connectivity", item.getString("connectivity"))
                // addOn takes switchDevice first, then plug, and otherwise the text {}.
                if (item.has("switchDevice")) {
                    contentsValues.put("addOn", item.getString("switchDevice"))
                } else if (item.has("plug")) {
                    contentsValues.put("addOn", item.getString("plug"))
                } else {
                    contentsValues.put("addOn", "{}")
                }
                // A known device is updated by hdx and did, with did passed as a bound argument.
                if (exist) {
                    action.energy.sqLiteDatabase.update("device", contentsValues, "hdx = " + action.energy.mainHdx + " AND did = ?", arrayOf(serverDid))
                } else {
                    val query = action.energy.sqLiteDatabase
                    val string = action.energy.mainActivity.getString(R.string.query_select_device_by_hdx)
                    val querySql = String.format(string, action.energy.mainHdx)
                    // A new hub row gets sequence 0. Any other new row gets the count of rows that
                    // query_select_device_by_hdx returns for mainHdx, which puts it last: three
                    // rows returned gives sequence 3.
                    query.rawQuery(querySql, null).use { cursor ->
                        if (item.has("isHub")) {
                            contentsValues.put("sequence", 0)
                        } else {
                            contentsValues.put("sequence", cursor.count)
                        }
                        action.energy.sqLiteDatabase.insert("device", null, contentsValues)
                    }
                }
            }
            // After the sync, a second request is built from a descriptor naming method POST, path
            // /v1/user/get and an empty body. The descriptor, this listener and the shared
            // ContentValues go to DeviceJsonRequest and its success listener.
            val apiUtils = JSONObject()
            apiUtils.put("method", "POST")
            apiUtils.put("path", "/v1/user/get")
            apiUtils.put("body", JSONObject())
            val jsonRequest = DeviceJsonRequest(
                this,
                apiUtils,
                contentsValues,
                Request.Method.POST,
                "https://api.vendor.example/prod/dr",
                apiUtils,
                MainFragmentEnergyRefreshByServer1DeviceStringRequest2JsonRequest2(this, contentsValues, apiUtils),
                object : Response.ErrorListener {
                    // If this follow-up request fails, the progress indicator is hidden and the
                    // same refresh-failed toast is shown as for the device list request.
                    override fun onErrorResponse(error: VolleyError) {
                        action.energy.dismissInfinityProgress()
                        Toast.makeText(
                            action.energy.mainActivity,
                            action.energy.mainActivity.getString(R.string.toast_refresh_energy_fail),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                })
            //超時與重試
            jsonRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            // The progress indicator is not dismissed on this path. The error listener above hides
            // it if the single attempt fails, since the policy allows 20000 ms and 0 retries.
            RecipeApplication.requestQueue.add(jsonRequest)
        } else {
            // When the database is not ready, nothing is parsed or written, and the user sees only
            // the failure toast.
            action.energy.dismissInfinityProgress()
            Toast.makeText(
                action.energy.mainActivity,
                action.energy.mainActivity.getString(R.string.toast_refresh_energy_fail),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

}
