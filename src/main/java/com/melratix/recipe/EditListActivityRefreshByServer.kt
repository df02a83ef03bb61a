/*
 * Refreshes the activity's list from the server when invoked, and the branch depends on
 * activity.listType: "group" fetches the user's groups, "device" fetches devices, and any other
 * value sends nothing. For groups, the response handler reconciles the local lightsGroup table for
 * activity.hdx in two passes. First it deletes the rows of local groups the server no longer lists
 * and closes the gap they leave in the sequence numbering. Then it updates the rows whose gid it
 * already knows and inserts the rest. It works on the activity's sqLiteDatabase, lightsGroupModel
 * and hdx, and at the end it sets getServerFinished, reloads from the database and dismisses the
 * progress indicator.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONArray
import org.json.JSONObject

/**
 * 서버 기반으로 변경 발생시 refresh.
 */
internal class EditListActivityRefreshByServer(val activity: EditListActivity) : () -> Unit {
    override fun invoke() {
        // invoke only queues a request and returns, because Volley calls the listeners later with
        // the response or the error.
        when (activity.listType) {
            "group" -> {
                //그룹 리스트를 가져온다.
                //1.서버에서 그룹 리스트를 모두 가져온다.
                val getServerGroupRequest: StringRequest =
                        EditListActivityGroupStringRequest(this,
                                Request.Method.GET, "https://api.vendor.example/prod/users/groups",
                                Response.Listener { response ->
                                    if (activity.sqLiteDatabase != null && activity.sqLiteDatabase!!.isOpen) {
                                        // One ContentValues object is reused for every update and
                                        // insert below, so each use clears it first. Without that,
                                        // columns left over from an earlier group would be written
                                        // into the next row.
                                        val contentValues = ContentValues()
                                        val jsonObject = JSONObject(response)
                                        // jsonObject["data"] throws JSONException when the key is
                                        // absent, and the cast throws if the value is not an
                                        // array. This listener catches neither.
                                        val data = jsonObject["data"] as JSONArray

                                        //로컬 그룹 데이터가 비어있는지 체크(비었다면, 구성요소도 없으므로 참조하지 않는다.)
                                        if (activity.lightsGroupModel.size == 0) {
                                            activity.lightsGroupModel.clear()
                                            // With no local groups there is nothing to compare
                                            // with the server, so every row for this hdx except
                                            // "all" is dropped before the insert pass rebuilds
                                            // them.
                                            activity.sqLiteDatabase!!.delete("lightsGroup", "hdx = " + activity.hdx + " AND name != 'all'", null)
                                        } else {
                                            var bExist: Boolean
                                            var gdx: Int
                                            var sequence: Int
                                            val sequenceList = ArrayList<Int>()
                                            var i: Int
                                            // size is read only once, and lightsGroupModel may be
                                            // cleared inside this loop. That is why each index is
                                            // checked with getOrNull before it is used.
                                            val size: Int = activity.lightsGroupModel.size
                                            i = 0
                                            while (i < size) {
                                                if (activity.lightsGroupModel.getOrNull(i) != null) {
                                                    bExist = false
                                                    gdx = activity.lightsGroupModel[i].gdx
                                                    var j = 0
                                                    val length: Int = data!!.length()
                                                    // Scans the whole server array for this local gid.
                                                    // bExist becomes true on any match, and the scan
                                                    // does not stop early.
                                                    while (j < length) {
                                                        val jsonGroup = data.getJSONObject(j)
                                                        if (activity.lightsGroupModel[i].gid == jsonGroup!!.getString("id")) {
                                                            bExist = true
                                                        }
                                                        j++
                                                    }

                                                    //해당 그룹이 서버에 없다면, 해당 그룹을 로컬에서 제거 한다. 만약 sequence 값을 가지고 있다면, 해당 sequence보다 큰 값들은 1씩 감소되어야 한다.
                                                    if (!bExist) {
                                                        // Deletion is by the local gdx, and the "all" row is
                                                        // never removed here.
                                                        // Read before the delete; earlier removals may have shifted it.
                                                        // A row already gone (another refresh deleted it) leaves no gap to close.
                                                        val removedSequence = activity.sqLiteDatabase!!.rawQuery("SELECT sequence FROM lightsGroup WHERE hdx = " + activity.hdx + " AND gdx = " + gdx, null).use { cursor ->
                                                            if (cursor.moveToFirst()) cursor.getInt(0) else null
                                                        }
                                                        activity.sqLiteDatabase!!.delete("lightsGroup", "hdx = " + activity.hdx + " AND gdx = " + gdx + " AND name != 'all'", null)
                                                        sequenceList.clear()
                                                        // Reloads the sequences still stored for this hdx
                                                        // after the delete, so the renumbering works on the
                                                        // table as it is now.
                                                        activity.sqLiteDatabase!!.rawQuery(String.format(activity.getString(R.string.query_select_lights_group_by_hdx), activity.hdx), null).use { cursor ->
                                                            while (cursor.moveToNext()) {
                                                                sequence = cursor.getInt(cursor.getColumnIndex("sequence"))
                                                                sequenceList.add(sequence)
                                                            }
                                                        }
                                                        // No rows left means the local list is now empty, so
                                                        // the model is cleared and any remaining rows for
                                                        // this hdx other than "all" are removed.
                                                        if (sequenceList.size == 0) {
                                                            activity.lightsGroupModel.clear()
                                                            activity.sqLiteDatabase!!.delete("lightsGroup", "hdx = " + activity.hdx + " AND name != 'all'", null)
                                                        } else {
                                                            var k = 0
                                                            val sequenceListSize = sequenceList.size
                                                            while (k < sequenceListSize) {
                                                                if (sequenceList.getOrNull(k) != null) {
                                                                    sequence = sequenceList[k]
                                                                    // Example: with sequences 0, 1, 2 and 3 and the
                                                                    // removed row at 1, rows 2 and 3 become 1 and 2, and
                                                                    // row 0 keeps its value. When removedSequence is
                                                                    // null, nothing is shifted.
                                                                    if (removedSequence != null && sequence > removedSequence) {
                                                                        contentValues.clear()
                                                                        contentValues.put("sequence", sequence - 1)
                                                                        // The row is matched by its current sequence value
                                                                        // within this hdx, not by its id, so every row that
                                                                        // holds that value is changed.
                                                                        activity.sqLiteDatabase!!.update("lightsGroup", contentValues, "hdx = " + activity.hdx + " AND sequence = " + sequence, null)
                                                                    }
                                                                }
                                                                k++
                                                            }
                                                        }
                                                    }
                                                }
                                                i++
                                            }
                                        }


                                        //로컬에 있는 모든 그룹을 서버에서 온 데이터로 수정함
                                        for (n in 0 until (data?.length() ?: 0)) {
                                            val jsonGroup = data!!.getJSONObject(n)
                                            val gid: String = jsonGroup!!.getString("id")
                                            val name: String = jsonGroup.getString("name")
                                            var bExist = false
                                            var i: Int
                                            val size: Int = activity.lightsGroupModel.size
                                            i = 0
                                            while (i < size) {
                                                if (activity.lightsGroupModel.getOrNull(i) != null) {
                                                    if (gid == activity.lightsGroupModel[i].gid) {
                                                        bExist = true
                                                        break //이미 있는 그룹이라면, 해당그룹을 UPDATE
                                                    }
                                                }
                                                i++
                                            }
                                            contentValues.clear()
                                            contentValues.put("hdx", activity.hdx)
                                            contentValues.put("gid", gid)
                                            contentValues.put("address", jsonGroup.getInt("address"))
                                            contentValues.put("name", name)
                                            val groupList: MutableSet<String> = mutableSetOf()
                                            val groupArray: JSONArray = jsonGroup.getJSONArray("groupList")
                                            // A group counts as "online" when at least one of its
                                            // devices reports "online". With no devices, or none
                                            // online, it stays "offline".
                                            var connectivity = "offline"
                                            var j = 0
                                            val length = groupArray.length()
                                            while (j < length) {
                                                // Each entry is parsed again from its string form.
                                                // Its id comes from nodeId, or from hubId when
                                                // nodeId is absent, and getString throws if neither
                                                // key is present.
                                                val device = JSONObject(groupArray[j].toString())
                                                val id = if (device.has("nodeId")) {
                                                    device.getString("nodeId")
                                                } else {
                                                    device.getString("hubId")
                                                }
                                                groupList.add(id)
                                                val conn: String = device.getString("connectivity")
                                                if (conn == "online") {
                                                    connectivity = conn
                                                }
                                                j++
                                            }
                                            // Stored as the set's toString form, such as "[n1,
                                            // h2]". A repeated id is kept once, in the order it
                                            // was first seen.
                                            contentValues.put("didList", groupList.toString())
                                            contentValues.put("connectivity", connectivity)
                                            if (jsonGroup.has("switchDevice")) {
                                                contentValues.put("addOn", jsonGroup.getString("switchDevice"))
                                            } else {
                                                contentValues.put("addOn", "{}")
                                            }
                                            // Only a group named "all" is stored as not deletable.
                                            contentValues.put("deletable", "all" != name)
                                            if (bExist) {
                                                // Existing rows are matched by hdx and gid, with gid
                                                // bound as an argument. Their contents and sequence
                                                // columns are not touched.
                                                activity.sqLiteDatabase!!.update("lightsGroup", contentValues, "hdx = " + activity.hdx + " AND gid = ?", arrayOf(gid))
                                            } else {
                                                contentValues.put("contents", "{}")
                                                activity.sqLiteDatabase!!.rawQuery(String.format(activity.getString(R.string.query_select_lights_group_by_hdx), activity.hdx), null).use { cursor ->
                                                    if (cursor.count == 0 || name == "all") {
                                                        contentValues.put("sequence", 0)
                                                        activity.sqLiteDatabase!!.insert("lightsGroup", null, contentValues)
                                                    } else {
                                                        contentValues.put("sequence", cursor.count)
                                                        activity.sqLiteDatabase!!.insert("lightsGroup", null, contentValues)
                                                    }
                                                }
                                            }
                                        }

                                        // The flag is set before refreshByDatabase runs, so it is
                                        // already true during that reload. The progress indicator
                                        // is dismissed only after the reload.
                                        activity.getServerFinished = true //로컬 데이터 수정이 끝났으면, getServerFinished 값을 true로 변경한다.
                                        activity.refreshByDatabase()
                                        activity.dismissInfinityProgress()
                                    } else {
                                        // A null or closed database means nothing can be written,
                                        // so the user is told the refresh failed and the activity
                                        // is closed.
                                        activity.dismissInfinityProgress()
                                        Toast.makeText(activity, activity.getString(R.string.toast_refresh_group_fail), Toast.LENGTH_SHORT).show()
                                        activity.finish()
                                    }
                                }, Response.ErrorListener {
                            // A network or HTTP error only dismisses the progress indicator and
                            // shows the failure toast. Unlike the closed-database case, the
                            // activity stays open.
                            activity.dismissInfinityProgress()
                            Toast.makeText(activity, activity.getString(R.string.toast_refresh_group_fail), Toast.LENGTH_SHORT).show()
                        })
                // A 20 000 ms timeout with 0 retries means the request is sent once and fails
                // after 20 seconds without a response. The backoff multiplier has no effect when
                // there are no retries.
                getServerGroupRequest.retryPolicy = DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                // The request goes to the app's one request queue.
                RecipeApplication.requestQueue.add(getServerGroupRequest)
            }

            "device" -> {
                // The device list is fetched the same way, but its response and its errors are
                // handled by listener objects built from this refresher.
                val getDeviceListRequest: StringRequest =
                        DeviceStringRequest(this,
                                Request.Method.GET, "https://api.vendor.example/prod/users/devices",
                                EditListActivityDeviceResponseListener(this),
                                EditListActivityDeviceErrorListener(this)
                        )
                // The same single-attempt, 20 second policy as the group request.
                getDeviceListRequest.retryPolicy = DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                RecipeApplication.requestQueue.add(getDeviceListRequest)
            }
        }
    }

}
