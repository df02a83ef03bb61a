/*
 * Reconciles the locally stored devices and light groups of one hdx with the lists the server
 * returns. onResponse reads the server's device array and first drops every local device the
 * server no longer reports: it takes the device out of each group's didList, deletes groups left
 * with no members, deletes the device row and closes the sequence gap. It then updates or inserts
 * one device row for each server entry, and only after that queues the group request, whose
 * listener runs the same remove-then-upsert pass on lightsGroup and then redraws the activity.
 * Both passes decide what exists locally from the activity's deviceModel and lightsGroupModel,
 * write through its sqLiteDatabase, and reuse one ContentValues instance.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.database.Cursor
import android.widget.TextView
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Volley success listener for the device list; every model, database handle and view it reads or
 * writes is reached through parent.activity.
 */
internal class DeviceResponseListener(private val parent: RefreshByServerAction) :
    Response.Listener<String> {

    /**
     * A body that is not a JSON object with a data array makes the JSONObject constructor or the
     * cast below throw, and that happens before anything is written.
     */
    override fun onResponse(response: String) {

        // This instance is also handed to the group request and captured by its listener, which
        // keeps using it after this method has returned.
        val contentValues = ContentValues()
        // Shadows the parameter, so the raw string is no longer reachable below.
        val response = JSONObject(response)

        // Each element is one device object; whether it carries isHub, nodeId or irDeviceId
        // decides which key its id is read from, in both passes below.
        val data = response["data"] as JSONArray

        // With no devices known in memory there is nothing to match, so all device rows of this
        // hdx are wiped and the second pass inserts the server list from scratch.
        if (parent.activity.deviceModel.isEmpty()) {

            parent.activity.deviceModel.clear()
            // Rows can exist in the table even when the model is empty, so they are deleted by hdx
            // as well.
            parent.activity.sqLiteDatabase.delete(
                "device",
                "hdx = " + parent.activity.hdx,
                null
            )

        } else {

            // run only scopes the loop's locals to this branch.
            run {
                // deviceModel can be cleared inside this loop when the last device row goes, so
                // the length is fixed up front and getOrNull turns the remaining indices into
                // skips.
                var i = 0
                val length = parent.activity.deviceModel.size
                while (i < length) {
                    var isContain = false
                    if (parent.activity.deviceModel
                            .getOrNull(i) != null
                    ) {
                        // ddx addresses the device's database row, while did is what gets compared
                        // with the server ids and the group lists.
                        val ddx: Int =
                            parent.activity.deviceModel[i].ddx
                        val did: String =
                            parent.activity.deviceModel[i].did
                        var j = 0
                        val serverDeviceCount = data.length()
                        while (j < serverDeviceCount) {
                            val deviceObject =
                                data.getJSONObject(j)
                            // Stays empty for a server entry that has none of the three id keys,
                            // so such an entry matches only a local did that is itself empty.
                            var compareValue: String? = ""
                            // A hub is recognised by isHub but its id is read from hubId; the
                            // checks run in this order, so an entry carrying both isHub and nodeId
                            // counts as a hub.
                            when {
                                deviceObject.has(
                                    "isHub"
                                ) -> {
                                    compareValue = deviceObject.getString(
                                        "hubId"
                                    )
                                }

                                deviceObject.has(
                                    "nodeId"
                                ) -> {
                                    compareValue = deviceObject.getString(
                                        "nodeId"
                                    )
                                }

                                deviceObject.has(
                                    "irDeviceId"
                                ) -> {
                                    compareValue = deviceObject.getString(
                                        "irDeviceId"
                                    )
                                }
                            }
                            // The scan does not stop at a match, and isContain only ever turns
                            // true.
                            if (did == compareValue) {
                                isContain = true
                            }
                            j++
                        }

                        // 서버에 없는 Device 는 그룹 리스트에서 빼고 지운 뒤 Device sequence 를 당긴다
                        if (!isContain) {
                            // Every group row of this hdx is visited, since any of them may list
                            // the vanished device.
                            val lightsGroupCursor: Cursor = parent.activity.sqLiteDatabase.rawQuery(
                                String.format(
                                    parent.activity.getString(
                                        R.string.query_select_lights_group_by_hdx
                                    ), parent.activity.hdx
                                ), null
                            )
                            // use closes the cursor even when parsing one of the didList values
                            // throws.
                            lightsGroupCursor.use {
                                while (lightsGroupCursor.moveToNext()) {
                                    val didList =
                                        lightsGroupCursor.getString(
                                            lightsGroupCursor.getColumnIndex("didList")
                                        )
                                    // didList is stored as the text of an array, as the group pass
                                    // below writes it; wrapping it as {data:...} lets JSONObject
                                    // parse it, and the array is taken back out under data.
                                    val didListData: JSONArray =
                                        JSONObject(JSONTokener("{data:$didList}"))["data"] as JSONArray
                                    // The scan does not stop at a match, so only the last position
                                    // holding did is recorded; a did listed twice loses just one
                                    // copy.
                                    var deleteIndex = -1
                                    val didListDataLength = didListData.length()
                                    var k = 0
                                    while (k < didListDataLength) {
                                        if (didListData[k] == did) {
                                            deleteIndex = k
                                        }
                                        k++
                                    }
                                    // When did is not in this group, deleteIndex stays -1 and the
                                    // list is unchanged, but the row is still rewritten below, or
                                    // deleted if the stored list was already empty.
                                    if (deleteIndex != -1) {
                                        didListData.remove(deleteIndex)
                                    }
                                    val gdx =
                                        lightsGroupCursor.getInt(
                                            lightsGroupCursor.getColumnIndex("gdx")
                                        )
                                    // 그룹 리스트가 없으면 그룹 오브젝트 지우기
                                    // 그룹 리스트가 있으면 업데이트
                                    if (didListData.length() == 0) {
                                        // The group lost its last member: its model entry is
                                        // removed below, whatever its name.
                                        var m = 0
                                        val lightsGroupSize =
                                            parent.activity.lightsGroupModel.size
                                        // The model shrinks as entries are removed, so the size is
                                        // read once and getOrNull skips indices past the new end.
                                        while (m < lightsGroupSize) {
                                            if (parent.activity.lightsGroupModel
                                                    .getOrNull(m) != null
                                            ) {
                                                if (parent.activity.lightsGroupModel
                                                        [m].gdx == gdx
                                                ) {
                                                    parent.activity.lightsGroupModel
                                                        .remove(
                                                            parent.activity.lightsGroupModel
                                                                [m]
                                                        )
                                                }
                                            }
                                            m++
                                        }
                                        // The name filter keeps a group called all in the table
                                        // even when it has no members left.
                                        parent.activity.sqLiteDatabase.delete(
                                            "lightsGroup", "hdx = " + parent.activity.hdx + " AND gdx = " + gdx + " AND name != 'all'", null
                                        )
                                    } else {
                                        // contentValues is shared by every write in this method
                                        // and must be cleared first, or columns from the previous
                                        // write would be stored too.
                                        contentValues.clear()
                                        // JSONArray.toString writes the shortened list back as
                                        // array text; the update matches on gdx alone.
                                        contentValues.put("didList", didListData.toString())
                                        parent.activity.sqLiteDatabase.update(
                                            "lightsGroup", contentValues, "gdx = $gdx", null
                                        )
                                    }
                                }
                            }
                            // Read before the delete; earlier removals may have shifted it.
                            // A row already gone (another refresh deleted it) leaves no gap to close.
                            val removedSequence = parent.activity.sqLiteDatabase.rawQuery(
                                "SELECT sequence FROM device WHERE hdx = " + parent.activity.hdx + " AND ddx = " + ddx,
                                null
                            ).use {
                                if (it.moveToFirst()) it.getInt(0) else null
                            }
                            parent.activity.sqLiteDatabase.delete(
                                "device",
                                "hdx = " + parent.activity.hdx + " AND ddx = " + ddx,
                                null
                            )
                            // Sequences still stored for this hdx after the delete; the order they
                            // come in is set by the query_select_device_by_hdx resource.
                            val deviceCursor: Cursor =
                                parent.activity.sqLiteDatabase.rawQuery(
                                    String.format(
                                        parent.activity.getString(
                                            R.string.query_select_device_by_hdx
                                        ), parent.activity.hdx
                                    ), null
                                )
                            val sequenceArrayList =
                                ArrayList<Int>()
                            deviceCursor.use {
                                while (deviceCursor.moveToNext()) {
                                    sequenceArrayList.add(
                                        deviceCursor.getInt(
                                            deviceCursor
                                                .getColumnIndex("sequence")
                                        )
                                    )
                                }
                            }
                            // No device rows remain, so the model is emptied too; the outer loop
                            // then skips its remaining indices because getOrNull returns null.
                            if (sequenceArrayList.size == 0) {
                                parent.activity.deviceModel.clear()
                                parent.activity.sqLiteDatabase.delete(
                                    "device",
                                    "hdx = " + parent.activity.hdx,
                                    null
                                )
                            } else {
                                val sequenceArrayListSize =
                                    sequenceArrayList.size
                                var sequenceArrayListSizeIndex = 0
                                // Each update matches rows by their current sequence, so the list
                                // must be walked from low to high. With 0,2,3 left after removing
                                // 1, 2 becomes 1 and then 3 becomes 2; taking 3 first would turn
                                // it into 2, and the next step would then move both rows to 1.
                                while (sequenceArrayListSizeIndex < sequenceArrayListSize) {
                                    if (sequenceArrayList.getOrNull(
                                            sequenceArrayListSizeIndex
                                        ) !=
                                        null
                                    ) {
                                        val sequence = sequenceArrayList[sequenceArrayListSizeIndex]
                                        if (removedSequence != null && sequence > removedSequence) {
                                            contentValues.clear()
                                            contentValues.put("sequence", sequence - 1)
                                            parent.activity.sqLiteDatabase.update(
                                                "device",
                                                contentValues,
                                                "hdx = " + parent.activity.hdx + " AND sequence = " + sequence,
                                                null
                                            )
                                        }
                                    }
                                    sequenceArrayListSizeIndex++
                                }
                            }
                        }
                    }
                    i++
                }
            }
        }

        // Second pass: each server device is written, as an update when its did is already in
        // deviceModel and as an insert otherwise. deviceModel still holds entries for the devices
        // deleted above, but their dids are absent from data, so they never match here.
        for (i in 0 until data.length()) {
            val deviceObject =
                data.getJSONObject(i)
            // Every entry needs electType; org.json getString throws when the key is missing.
            val electType =
                deviceObject.getString("electType")
            var did = ""
            var type = ""
            // type and electType are stored together in the type column; a nodeId entry counts as
            // a light unless its electType is blind.
            when {
                deviceObject.has("isHub") -> {
                    did = deviceObject.getString(
                        "hubId"
                    )
                    type = "hub"
                }

                deviceObject.has("nodeId") -> {
                    did = deviceObject.getString(
                        "nodeId"
                    )
                    type = if (electType == "blind") "appliance" else "lights"
                }

                deviceObject.has("irDeviceId") -> {
                    did = deviceObject.getString(
                        "irDeviceId"
                    )
                    type = "appliance"
                }
            }
            // A match means the device already has a row with a sequence, which the update below
            // leaves alone.
            var isContain = false
            var j = 0
            val localDeviceCount =
                parent.activity.deviceModel.size
            // The search stops at the first local entry with the same did.
            while (j < localDeviceCount) {
                if (parent.activity.deviceModel
                        .getOrNull(j) != null
                ) {
                    if (did == parent.activity.deviceModel
                            [j].did
                    ) {
                        isContain = true
                        break
                    }
                }
                j++
            }
            // Cleared on each round, so a sequence put for the previous insert cannot leak into an
            // update of this device.
            contentValues.clear()
            contentValues.put(
                "hdx",
                parent.activity.hdx
            )
            // hid is read from hubId for every kind of entry, so node and IR entries must carry
            // hubId too, or getString throws.
            contentValues.put(
                "hid", deviceObject.getString(
                    "hubId"
                )
            )
            contentValues.put("did", did)
            contentValues.put(
                "address",
                deviceObject.getInt("address")
            )
            // For example, a nodeId entry with electType bulb is stored as "lights bulb", and an
            // irDeviceId entry with ac as "appliance ac".
            contentValues.put(
                "type",
                "$type $electType"
            )

            // Entries without a name get the localized unknown_name text.
            if (deviceObject.has(
                    "name"
                )
            ) {
                contentValues.put(
                    "name",
                    deviceObject.getString("name")
                )
            } else {
                contentValues.put(
                    "name",
                    parent.activity.getString(R.string.unknown_name)
                )
            }
            // contents holds the per-type state as JSON text: light fields for bulb and roomlight,
            // functionType and controls for a blind, the IR id and controls for IR devices; any
            // other combination stores an empty object.
            val contentsJSONObject = JSONObject()
            if (deviceObject.has(
                    "isHub"
                )
            ) {
                // A hub whose kind is bulb or roomlight carries the same light fields as a node
                // light, and all five are required.
                if (electType == "bulb" || electType == "roomlight") {
                    contentsJSONObject.put(
                        "power",
                        deviceObject.getString("power")
                    )
                    contentsJSONObject.put(
                        "colorType",
                        deviceObject.getInt("colorType")
                    )
                    contentsJSONObject.put(
                        "functionType",
                        deviceObject.getInt("functionType")
                    )
                    contentsJSONObject.put(
                        "color",
                        deviceObject.getString("color")
                    )
                    contentsJSONObject.put(
                        "brightness",
                        deviceObject.getInt("brightness")
                    )
                    // isZigbeeUpdatable is copied only when the server sends it.
                    if (deviceObject.has(
                            "isZigbeeUpdatable"
                        )
                    ) {
                        contentsJSONObject.put(
                            "isZigbeeUpdatable",
                            deviceObject.getBoolean(
                                "isZigbeeUpdatable"
                            )
                        )
                    }
                }
            } else if (deviceObject.has(
                    "nodeId"
                )
            ) {
                // Same required light fields as in the hub branch.
                if (electType == "bulb" || electType == "roomlight") {
                    contentsJSONObject.put(
                        "power",
                        deviceObject.getString("power")
                    )
                    contentsJSONObject.put(
                        "colorType",
                        deviceObject.getInt("colorType")
                    )
                    contentsJSONObject.put(
                        "functionType",
                        deviceObject.getInt("functionType")
                    )
                    contentsJSONObject.put(
                        "color",
                        deviceObject.getString("color")
                    )
                    contentsJSONObject.put(
                        "brightness",
                        deviceObject.getInt("brightness")
                    )
                    if (deviceObject.has(
                            "isZigbeeUpdatable"
                        )
                    ) {
                        contentsJSONObject.put(
                            "isZigbeeUpdatable",
                            deviceObject.getBoolean(
                                "isZigbeeUpdatable"
                            )
                        )
                    }
                } else if (electType == "blind") {
                    // A blind keeps functionType, and its controls are optional, unlike the IR
                    // branch where controls must be present.
                    contentsJSONObject.put(
                        "functionType",
                        deviceObject.getInt("functionType")
                    )
                    if (deviceObject.has(
                            "controls"
                        )
                    ) {
                        contentsJSONObject.put(
                            "controls",
                            deviceObject.getJSONArray("controls")
                        )
                    }
                }
            } else if (deviceObject.has(
                    "irDeviceId"
                )
            ) {
                // The IR id is stored under aid, and getJSONArray throws when controls is missing.
                contentsJSONObject.put(
                    "aid",
                    deviceObject.getString("irId")
                )
                contentsJSONObject.put(
                    "controls",
                    deviceObject.getJSONArray("controls")
                )
                // Only an ac keeps a temperature, and only when the server sends one.
                if (electType == "ac") {
                    if (deviceObject.has(
                            "temperature"
                        )
                    ) {
                        contentsJSONObject.put(
                            "temperature",
                            deviceObject.getInt("temperature")
                        )
                    }
                }
            }
            contentValues.put(
                "contents",
                contentsJSONObject.toString()
            )
            // connectivity is required on every device entry.
            contentValues.put(
                "connectivity",
                deviceObject.getString("connectivity")
            )
            // addOn takes switchDevice first, then plug, and falls back to the text of an empty
            // object.
            if (deviceObject.has("switchDevice")) {
                contentValues.put(
                    "addOn",
                    deviceObject.getString("switchDevice")
                )
            } else if (deviceObject.has("plug")) {
                contentValues.put(
                    "addOn",
                    deviceObject.getString("plug")
                )
            } else {
                contentValues.put(
                    "addOn",
                    "{}"
                )
            }
            // The update matches on hdx plus a bound did argument, and since no sequence was put,
            // the device keeps its place in the order.
            if (isContain) {
                parent.activity.sqLiteDatabase.update(
                    "device",
                    contentValues,
                    "hdx = " + parent.activity.hdx + " AND did = ?",
                    arrayOf(did)
                )
            } else {
                // A new device is appended after the existing rows of this hdx. For example, with
                // three rows (sequences 0,1,2) it gets sequence 3. A hub is always inserted at 0
                // instead, and the rows already stored move down one.
                val deviceCursor: Cursor = parent.activity.sqLiteDatabase.rawQuery(
                    String.format(
                        parent.activity.getString(R.string.query_select_device_by_hdx),
                        parent.activity.hdx
                    ), null
                )

                deviceCursor.use {
                    // 허브는 항상 sequence 0 에 둔다
                    if (deviceObject.has("isHub")) {
                        // Runs before the insert, so the new hub is the only row at sequence 0.
                        parent.activity.sqLiteDatabase.execSQL("UPDATE device SET sequence = sequence + 1 WHERE hdx = " + parent.activity.hdx)
                        contentValues.put("sequence", 0)
                    } else
                        contentValues.put("sequence", deviceCursor.count)

                    // The row gets every column gathered above plus the sequence just chosen.
                    parent.activity.sqLiteDatabase.insert(
                        "device",
                        null,
                        contentValues
                    )
                }
            }
        }

        // 그룹 리프레시 - 끝나면 데이터베이스에서 리프레시 하고 인피니티 스피너 종료
        val requestQueue = RecipeApplication.requestQueue
        // The group request is built only after all device rows are written, so its listener works
        // on the final device table. It receives this listener, the shared contentValues, the
        // device array and 0 along with the groups endpoint; its outcome goes to the two listeners
        // below.
        val stringRequest: DeviceResponseGroupStringRequest = DeviceResponseGroupStringRequest(
            this,
            contentValues,
            data, 0,
            "https://api.smarthome.example/prod/users/groups",
            Response.Listener { response ->
                val response = JSONObject(response)
                val groupData = response["data"] as JSONArray
                // Without local groups, every stored group of this hdx except the one named all is
                // deleted, and the upsert pass below adds the server groups again.
                if (parent.activity.lightsGroupModel.isEmpty()) {
                    parent.activity.lightsGroupModel.clear()
                    parent.activity.sqLiteDatabase.delete(
                        "lightsGroup",
                        "hdx = " + parent.activity.hdx + " AND name != 'all'",
                        null
                    )
                } else {
                    run {
                        var i = 0
                        val dataArrayJSONObjectSize = parent.activity.lightsGroupModel.size
                        // The same removal pass as for devices, keyed by each local gid against
                        // the id of every server group; clear() inside can empty the model, which
                        // getOrNull then turns into skips.
                        while (i < dataArrayJSONObjectSize) {
                            var isContain = false
                            if (parent.activity.lightsGroupModel.getOrNull(i) != null) {
                                val gdx = parent.activity.lightsGroupModel[i].gdx
                                // All server groups are scanned even after a match.
                                for (j in 0 until groupData.length()) {
                                    val groupObject = groupData.getJSONObject(j)
                                    if (parent.activity.lightsGroupModel[i].gid == groupObject.getString(
                                            "id"
                                        )
                                    ) {
                                        isContain = true
                                    }
                                }

                                // 그룹 삭제 처리 *********************************************************************************
                                if (!isContain) {

                                    // Read before the delete; earlier removals may have shifted it.
                                    // A row already gone (another refresh deleted it) leaves no gap to close.
                                    val removedSequence = parent.activity.sqLiteDatabase.rawQuery(
                                        "SELECT sequence FROM lightsGroup WHERE hdx = " + parent.activity.hdx + " AND gdx = " + gdx,
                                        null
                                    ).use {
                                        if (it.moveToFirst()) it.getInt(0) else null
                                    }
                                    // The name filter keeps a group called all, and only the
                                    // vanished gdx is targeted.
                                    parent.activity.sqLiteDatabase.delete(
                                        "lightsGroup",
                                        "hdx = " + parent.activity.hdx + " AND gdx = " + gdx + " AND name != 'all'",
                                        null
                                    )
                                    val lightsGroupCursor: Cursor =
                                        parent.activity.sqLiteDatabase.rawQuery(
                                            String.format(
                                                parent.activity.getString(
                                                    R.string.query_select_lights_group_by_hdx
                                                ), parent.activity.hdx
                                            ), null
                                        )
                                    val sequenceArrayList =
                                        ArrayList<Int>()
                                    lightsGroupCursor.use {
                                        while (lightsGroupCursor.moveToNext()) {
                                            sequenceArrayList.add(
                                                lightsGroupCursor.getInt(
                                                    lightsGroupCursor
                                                        .getColumnIndex("sequence")
                                                )
                                            )
                                        }
                                    }
                                    // With no group rows left there is no gap to close, so the
                                    // model is cleared instead.
                                    if (sequenceArrayList.size == 0) {
                                        parent.activity.lightsGroupModel.clear()
                                        parent.activity.sqLiteDatabase.delete(
                                            "lightsGroup",
                                            "hdx = " + parent.activity.hdx + " AND name != 'all'",
                                            null
                                        )
                                    } else {
                                        // Same compaction as for devices: sequences above the
                                        // removed group's stored sequence shift down by one.
                                        // Rows are matched by current value, so ascending order is
                                        // required here as well.
                                        var k = 0
                                        val sequenceArrayListSize = sequenceArrayList.size
                                        // The updates match rows by their current sequence, so
                                        // this depends on the order the
                                        // query_select_lights_group_by_hdx resource returns.
                                        while (k < sequenceArrayListSize) {
                                            if (sequenceArrayList.getOrNull(k) != null) {
                                                val sequence = sequenceArrayList[k]
                                                if (removedSequence != null && sequence > removedSequence) {
                                                    contentValues.clear()
                                                    contentValues.put("sequence", sequence - 1)
                                                    parent.activity.sqLiteDatabase.update(
                                                        "lightsGroup",
                                                        contentValues,
                                                        "hdx = " + parent.activity.hdx + " AND sequence = " + sequence,
                                                        null
                                                    )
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
                }
                val dataArrayJSONObjectSize = groupData.length()
                // Upsert pass over the server groups, each matched to a local entry by gid.
                for (i in 0 until dataArrayJSONObjectSize) {
                    val groupObject = groupData.getJSONObject(i)
                    val gid = groupObject.getString("id")
                    val name = groupObject.getString("name")
                    var isContain = false
                    var j = 0
                    val localGroupCount = parent.activity.lightsGroupModel.size
                    while (j < localGroupCount) {
                        if (parent.activity.lightsGroupModel.getOrNull(j) != null) {
                            if (gid == parent.activity.lightsGroupModel[j].gid) {
                                isContain = true
                                break
                            }
                        }
                        j++
                    }
                    // Cleared so that the sequence and contents from the previous group's insert
                    // do not carry into this write.
                    contentValues.clear()
                    contentValues.put("hdx", parent.activity.hdx)
                    contentValues.put("gid", gid)
                    contentValues.put("address", groupObject.getInt("address"))
                    contentValues.put("name", name)
                    // A LinkedHashSet keeps the members in order and drops repeats; its toString
                    // form, for example [n1, n2], is the didList text that the device pass wraps
                    // as {data:...}.
                    val didListData: MutableSet<String> =
                        LinkedHashSet()
                    var groupConnectivity = "offline"
                    val groupMembers =
                        groupObject.getJSONArray("groupList")
                    for (k in 0 until groupMembers.length()) {
                        // Each member is parsed again from its string form; its id is nodeId when
                        // present and hubId otherwise, and getString throws when neither key
                        // exists.
                        val memberObject = JSONObject(
                            groupMembers.get(k).toString()
                        )
                        didListData.add(
                            if (memberObject.has("nodeId")
                            ) memberObject.getString("nodeId") else memberObject.getString(
                                "hubId"
                            )
                        )
                        // The group is online when at least one member reports online; otherwise,
                        // and also when groupList is empty, it stays offline.
                        if (memberObject.getString("connectivity") == "online") {
                            groupConnectivity = "online"
                        }
                    }
                    contentValues.put("didList", didListData.toString())
                    contentValues.put("connectivity", groupConnectivity)
                    if (groupObject.has("switchDevice")) {
                        contentValues.put(
                            "addOn",
                            groupObject.getString("switchDevice")
                        )
                    } else {
                        contentValues.put("addOn", "{}")
                    }
                    // deletable is true for every group except the one named all.
                    contentValues.put("deletable", "all" != name)
                    // An existing group keeps its sequence and contents, since neither is put for
                    // the update.
                    if (isContain) {
                        parent.activity.sqLiteDatabase.update(
                            "lightsGroup",
                            contentValues,
                            "hdx = " + parent.activity.hdx + " AND gid = ?",
                            arrayOf(gid)
                        )
                    } else {
                        // Only a new group gets contents, and it starts as an empty object.
                        contentValues.put("contents", "{}")
                        val lightsGroupCursor: Cursor = parent.activity.sqLiteDatabase.rawQuery(
                            java.lang.String.format(
                                parent.activity.getString(
                                    R.string.query_select_lights_group_by_hdx
                                ), parent.activity.hdx
                            ), null
                        )
                        lightsGroupCursor.use {
                            // An empty table or a group named all gets sequence 0; any other new
                            // group is appended at the current row count, so two stored rows give
                            // it sequence 2. Unlike the hub insert, no rows are shifted to make
                            // room.
                            if (lightsGroupCursor.count == 0) {
                                // all 은 무조건 0번에 남는다.
                                contentValues.put("sequence", 0)
                                parent.activity.sqLiteDatabase.insert(
                                    "lightsGroup",
                                    null,
                                    contentValues
                                )
                            } else {
                                if (name == "all") {
                                    contentValues.put("sequence", 0)
                                    parent.activity.sqLiteDatabase.insert(
                                        "lightsGroup",
                                        null,
                                        contentValues
                                    )
                                } else {
                                    contentValues.put("sequence", lightsGroupCursor.count)
                                    parent.activity.sqLiteDatabase.insert(
                                        "lightsGroup",
                                        null,
                                        contentValues
                                    )
                                }
                            }
                        }
                    }
                }

                // 디바이스 변경 업데이트 후 함수
                parent.activity.findViewById<TextView>(
                    R.id.groupAndLightsText
                ).text =
                    parent.activity.getString(R.string.select_group_and_lights_text)
                // The checked button, the selected id and colorType are reset, so no selection
                // carries over the refresh.
                parent.activity.previousGroupAndLightsCheckedCompoundButton =
                    null
                parent.activity.gidOrDid = ""
                parent.activity.colorType = 0
                // The device entry is also dropped from makeContents.
                parent.activity.makeContents.remove("device")
                parent.activity.refreshByDatabase()
                parent.activity.refreshSaveButton()
                // The spinner is dismissed only after the redraw and the save-button refresh have
                // run.
                parent.activity.dismissInfinityProgress()
                // When the server reports no devices at all, the activity closes after the tables
                // are synced.
                if (data.length() == 0) {
                    parent.activity.finish()
                }
            },
            Response.ErrorListener {
                // A failed group request only dismisses the spinner and shows a toast; the device
                // rows written earlier stay, and no redraw runs.
                parent.activity.dismissInfinityProgress()
                Toast.makeText(
                    parent.activity,
                    parent.activity.getString(R.string.toast_refresh_group_fail),
                    Toast.LENGTH_SHORT
                ).show()
            }
        )
        // A 20000 ms timeout with zero retries and the default backoff multiplier, so the group
        // request is attempted once.
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        // The request goes to the app's one request queue.
        requestQueue
            .add(stringRequest)
    }
}
