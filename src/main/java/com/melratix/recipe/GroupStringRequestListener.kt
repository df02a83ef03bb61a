/*
 * Mirrors the server's list of light groups for the current hub into the local lightsGroup SQLite
 * table, then asks the server for the user record. The response string is parsed, and local groups
 * whose gid no longer appears on the server are deleted, with the sequence numbers of the groups
 * after them closed up. Every server group is then updated in place or inserted at the end. The
 * database, the in-memory lightsGroupModel, mainHdx and the activity all come through
 * deviceListener.refreshListener.home, and the single ContentValues passed in is cleared and
 * refilled before each write.
 */
package com.melratix.recipe

import android.annotation.SuppressLint
import android.content.ContentValues
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONArray
import org.json.JSONObject

/**
 * Volley success listener for the group list. contentValues is one scratch buffer shared by every
 * insert and update in onResponse, so each use starts by clearing it to keep keys from an earlier
 * row out of the next write.
 */
class GroupStringRequestListener<T>(private val deviceListener: MainFragmentHomeDeviceResponseListener, val contentValues: ContentValues, val getData: JSONArray) : Response.Listener<String> {
    // JsonRequest and its listeners reach the device listener as outer.
    val outer get() = deviceListener
    /**
     * Range is suppressed for the getColumnIndex("sequence") call, whose result is passed straight
     * to getInt without a check for -1.
     */
    @SuppressLint("Range")
    override fun onResponse(responseDevice: String) {
        // Without an open database nothing can be synced, so the progress indicator is dismissed
        // and a failure toast is shown before returning, and no row is touched.
        if (this@GroupStringRequestListener.deviceListener.refreshListener.home.sqLiteDatabase == null || !this@GroupStringRequestListener.deviceListener.refreshListener.home.sqLiteDatabase!!.isOpen) {
            this@GroupStringRequestListener.deviceListener.refreshListener.home.dismissInfinityProgress()
            Toast.makeText(
                this@GroupStringRequestListener.deviceListener.refreshListener.home.mainActivity,
                this@GroupStringRequestListener.deviceListener.refreshListener.home.mainActivity.getString(R.string.toast_refresh_home_fail),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // The groups sit under the response's data key. A missing key or a non-array value throws
        // here, before any row changes.
        val data = JSONObject(responseDevice).get("data") as JSONArray
        // With no groups in memory, every stored group for this hub except the one named all is
        // dropped, and the loop below re-adds whatever the server lists.
        if (this@GroupStringRequestListener.deviceListener.refreshListener.home.lightsGroupModel.size == 0) {
            this@GroupStringRequestListener.deviceListener.refreshListener.home.lightsGroupModel.clear()
            this@GroupStringRequestListener.deviceListener.refreshListener.home.sqLiteDatabase!!.delete(
                "lightsGroup",
                "hdx = " + this@GroupStringRequestListener.deviceListener.refreshListener.home.mainHdx + " AND name != 'all'",
                null
            )
        } else {
            val sequences: MutableList<Int?> = ArrayList()
            var i = 0
            val n = this@GroupStringRequestListener.deviceListener.refreshListener.home.lightsGroupModel.size
            while (i < n) {
                // n is fixed before the loop, but the model can be cleared further down, so
                // getOrNull returns null for the remaining indexes and they are skipped instead of
                // throwing.
                if (this@GroupStringRequestListener.deviceListener.refreshListener.home.lightsGroupModel.getOrNull(i) != null) {
                    val gdx = this@GroupStringRequestListener.deviceListener.refreshListener.home.lightsGroupModel[i].gdx
                    var exists = false
                    var j = 0
                    val serverGroupCount = data.length()
                    while (j < serverGroupCount) {
                        val serverGroup = data.getJSONObject(j)
                        // A local group survives when its gid equals any server id. The scan does
                        // not stop at the first match.
                        if (this@GroupStringRequestListener.deviceListener.refreshListener.home.lightsGroupModel[i].gid == serverGroup.getString("id")) {
                            exists = true
                        }
                        ++j
                    }
                    if (!exists) {
                        // Read before the delete; earlier removals may have shifted it.
                        // A row already gone (another refresh deleted it) leaves no gap to close.
                        val removedSequence = this@GroupStringRequestListener.deviceListener.refreshListener.home.sqLiteDatabase!!.rawQuery(
                            "SELECT sequence FROM lightsGroup WHERE hdx = " + this@GroupStringRequestListener.deviceListener.refreshListener.home.mainHdx + " AND gdx = " + gdx,
                            null
                        ).use {
                            if (it.moveToFirst()) it.getInt(0) else null
                        }
                        this@GroupStringRequestListener.deviceListener.refreshListener.home.sqLiteDatabase!!.delete(
                            "lightsGroup",
                            "hdx = " + this@GroupStringRequestListener.deviceListener.refreshListener.home.mainHdx + " AND gdx = " + gdx + " AND name != 'all'",
                            null
                        )
                        // The list is refilled from the table after each delete, so it only holds
                        // sequences still stored for this hub.
                        sequences.clear()
                        this@GroupStringRequestListener.deviceListener.refreshListener.home.sqLiteDatabase!!.rawQuery(
                            String.format(
                                this@GroupStringRequestListener.deviceListener.refreshListener.home.mainActivity.getString(R.string.query_select_lights_group_by_hdx),
                                this@GroupStringRequestListener.deviceListener.refreshListener.home.mainHdx
                            ), null
                        ).use {
                            while (it.moveToNext()) {
                                sequences.add(it.getInt(it.getColumnIndex("sequence")))
                            }
                        }
                        // If no rows remain for the hub, the model is emptied as well, which ends
                        // the outer loop through the getOrNull check.
                        if (sequences.size == 0) {
                            this@GroupStringRequestListener.deviceListener.refreshListener.home.lightsGroupModel.clear()
                            this@GroupStringRequestListener.deviceListener.refreshListener.home.sqLiteDatabase!!.delete(
                                "lightsGroup",
                                "hdx = " + this@GroupStringRequestListener.deviceListener.refreshListener.home.mainHdx + " AND name != 'all'",
                                null
                            )
                        } else {
                            // Shift down the groups that came after the removed one
                            for (k in 0 until sequences.size) {
                                if (sequences.getOrNull(k) != null) {
                                    // Only rows after the removed one move down. For example, if
                                    // sequence 2 was removed and rows 0, 1, 3, 4 remain, 3 becomes
                                    // 2 and 4 becomes 3. When removedSequence is null, nothing
                                    // shifts.
                                    if (removedSequence != null && (sequences[k] ?: 0) > removedSequence) {
                                        contentValues.clear()
                                        contentValues.put("sequence", sequences[k]!! - 1)
                                        this@GroupStringRequestListener.deviceListener.refreshListener.home.sqLiteDatabase!!.update(
                                            "lightsGroup",
                                            this@GroupStringRequestListener.contentValues,
                                            "hdx = " + this@GroupStringRequestListener.deviceListener.refreshListener.home.mainHdx + " AND sequence = " + sequences[k],
                                            null
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                ++i
            }
        }
        // Receives the row count for each newly inserted group, so a new group lands after every
        // existing row.
        var groupSequence = 0
        var i = 0
        val n = data.length()
        while (i < n) {
            val group = data.getJSONObject(i)
            val groupID = group.getString("id")
            val groupName = group.getString("name")
            var updatable = false
            var j = 0
            // Matching uses lightsGroupModel, which this method never adds to. A server group is
            // therefore updated only if it was already in memory, and otherwise a new row is
            // inserted.
            val localGroupCount = this@GroupStringRequestListener.deviceListener.refreshListener.home.lightsGroupModel.size
            while (j < localGroupCount) {
                if (this@GroupStringRequestListener.deviceListener.refreshListener.home.lightsGroupModel.getOrNull(j) != null) {
                    if (groupID == this@GroupStringRequestListener.deviceListener.refreshListener.home.lightsGroupModel[j].gid) {
                        updatable = true
                        break
                    }
                }
                j++
            }
            this@GroupStringRequestListener.contentValues.clear()
            this@GroupStringRequestListener.contentValues.put(
                "hdx",
                this@GroupStringRequestListener.deviceListener.refreshListener.home.mainHdx
            )
            this@GroupStringRequestListener.contentValues.put("gid", groupID)
            this@GroupStringRequestListener.contentValues.put("address", group.getInt("address"))
            this@GroupStringRequestListener.contentValues.put("name", groupName)
            var connectivity = "offline"
            // A LinkedHashSet drops repeated device ids and keeps first-seen order. Its toString
            // form, such as "[a, b]", is what gets stored in didList.
            val didList: MutableSet<String> = LinkedHashSet()
            val groupList = group.getJSONArray("groupList")
            for (k in 0 until groupList.length()) {
                val gObject = JSONObject(groupList.get(k).toString())
                // Each member is identified by nodeId when present, and by hubId otherwise.
                val did = if(gObject.has("nodeId")) gObject.getString("nodeId") else gObject.getString("hubId")
                didList.add(did)
                // The group counts as online once any member reports online, and later offline
                // members do not reset it.
                if (gObject.getString("connectivity") == "online" || connectivity == "online"){
                    connectivity = "online"
                }
            }
            contentValues.put("didList", didList.toString())
            contentValues.put("connectivity", connectivity)
            if (group.has("switchDevice")) {
                contentValues.put("addOn", group.getString("switchDevice"))
            } else {
                contentValues.put("addOn", "{}")
            }
            // Only the group named all is stored as not deletable, which matches the name != 'all'
            // guard on the deletes above.
            contentValues.put("deletable", "all" != groupName)
            // Existing rows are matched by hdx and a bound gid. Their sequence and contents
            // columns are left unchanged because neither key is in contentValues on this path.
            if (updatable) {
                this@GroupStringRequestListener.deviceListener.refreshListener.home.sqLiteDatabase!!.update(
                    "lightsGroup",
                    this@GroupStringRequestListener.contentValues,
                    "hdx = " + this@GroupStringRequestListener.deviceListener.refreshListener.home.mainHdx + " AND gid = ?",
                    arrayOf(groupID)
                )
            } else {
                // contents is set to an empty object only for new rows, so updates keep whatever
                // contents a row already has.
                this@GroupStringRequestListener.contentValues.put("contents", "{}")
                this@GroupStringRequestListener.deviceListener.refreshListener.home.sqLiteDatabase!!.rawQuery(
                    String.format(
                        this@GroupStringRequestListener.deviceListener.refreshListener.home.mainActivity.getString(R.string.query_select_lights_group_by_hdx),
                        this@GroupStringRequestListener.deviceListener.refreshListener.home.mainHdx
                    ), null
                ).use { cursor ->
                    groupSequence = cursor.count
                    // For example, with 3 rows already stored for the hub, a new group gets
                    // sequence 3. An empty table or the group named all gets sequence 0.
                    if (groupSequence != 0 && "all" != groupName) {
                        this@GroupStringRequestListener.contentValues.put(
                            "sequence",
                            groupSequence
                        )
                        this@GroupStringRequestListener.deviceListener.refreshListener.home.sqLiteDatabase!!.insert(
                            "lightsGroup",
                            null,
                            this@GroupStringRequestListener.contentValues
                        )
                    } else {
                        this@GroupStringRequestListener.contentValues.put("sequence", 0)
                        this@GroupStringRequestListener.deviceListener.refreshListener.home.sqLiteDatabase!!.insert(
                            "lightsGroup",
                            null,
                            this@GroupStringRequestListener.contentValues
                        )
                    }
                }
            }
            i++
        }
        // The user lookup is sent as an envelope naming the method, path and an empty body, and it
        // goes out only after the group sync has finished.
        val getUserBody = JSONObject()
        val getUserJson = JSONObject()
        getUserJson.put("method", "POST")
        getUserJson.put("path", "/v1/user/get")
        getUserJson.put("body", getUserBody)
        val getUserRequest: JsonRequest = object : JsonRequest(this, getUserJson,
            Request.Method.POST,
            "https://api.vendor.example/prod/dr",
            getUserJson,
            JsonResponseListener<Any>(this),
            JsonErrorListener(this)
        ) {}
        // The request times out after 20000 ms and is sent once, since the retry count is 0.
        getUserRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The request goes to the app's one request queue.
        RecipeApplication.requestQueue.add(getUserRequest)
    }

}
