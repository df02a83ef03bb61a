/*
 * Brings the locally stored schedules and timers for one hdx in line with the lists the server
 * returns, in two stages. onResponse parses the schedule list inside a database transaction. It
 * deletes "schedule" rows whose sid the server no longer lists, closes the gap in sequence
 * numbers, then updates or appends a row for each server entry. It then queues a GET for timers
 * whose listener repeats the same delete, renumber and upsert pass for "timer" rows in a second
 * transaction. Both stages share contentValues and scheduleDatabaseSequenceList, and reach the
 * database, scheduleModel, mainHdx and activity through outer.outer.outer. The screen is refreshed
 * only after the timer stage commits; the failure paths shown all end in failRefresh.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Volley listener for the schedule list body. The contentValues it is given is scratch space
 * reused for every insert and update in both stages, so each write clears it first.
 */
internal class ScheduleListener<T> internal constructor(
    val outer: DeviceStringResponseListener,
    private val contentValues: ContentValues
) : Response.Listener<String> {
    /**
     * Nothing is written unless the database reference is non-null and open; otherwise the refresh
     * fails at once with the toast.
     */
    override fun onResponse(response: String) {
        if (outer.outer.outer.sqLiteDatabase != null &&
            outer.outer.outer.sqLiteDatabase?.isOpen!!) {
            outer.outer.outer.sqLiteDatabase?.beginTransaction()
            // setTransactionSuccessful is the last database step in this try. A JSONException or
            // ClassCastException thrown anywhere before it leaves the transaction unmarked, and
            // endTransaction in finally then rolls back every delete, update and insert of the
            // schedule stage.
            try {
            val jsonObject = JSONObject(response)
            // If "data" is absent this throws a JSONException, and if it is not an array it throws
            // a ClassCastException. Either way nothing is synced and the refresh fails.
            val scheduleDataArray = jsonObject.get("data") as JSONArray
            // One list object is reused throughout. Each removal refills it with the sequences
            // still stored for mainHdx, and the same object is handed to the timer request and
            // refilled again by the timer listener.
            val scheduleDatabaseSequenceList: ArrayList<Int> =
                ArrayList()
            // delete removed schedules
            val scheduleModelSize: Int = outer.outer.outer.scheduleModel.size
            for (scheduleDatabaseIndexes in 0 until scheduleModelSize) {
                // Only entries marked "schedule" are looked at here; timers are left for the timer
                // stage. Whether a row still exists is judged against the in-memory scheduleModel,
                // not the table.
                if (outer.outer.outer.scheduleModel.getOrNull(scheduleDatabaseIndexes) != null &&
                    outer.outer.outer.scheduleModel[scheduleDatabaseIndexes].scheduleOrTimer == "schedule") {
                    val sdx: Int =
                        outer.outer.outer.scheduleModel[scheduleDatabaseIndexes].sdx
                    val dsid: String =
                        outer.outer.outer.scheduleModel[scheduleDatabaseIndexes].sid
                    // Starts true and is cleared by any server entry whose "id" equals this row's
                    // sid. The scan does not stop at the first match, so a duplicated id just
                    // clears it again.
                    var deleteDatabaseId: Boolean = true
                    for (scheduleServerIndexes in 0 until scheduleDataArray.length()) {
                        if (dsid == (scheduleDataArray.getJSONObject(scheduleServerIndexes))
                                .getString("id")
                        ) {
                            deleteDatabaseId = false
                        }
                    }
                    if (deleteDatabaseId) {
                        // Read before the delete; earlier removals may have shifted it.
                        // A row already gone (another refresh deleted it) leaves no gap to close.
                        val removedSequence = outer.outer.outer.sqLiteDatabase?.rawQuery("SELECT sequence FROM schedule WHERE hdx = " + outer.outer.outer.mainHdx + " AND sdx = " + sdx, null)?.use { cursor ->
                            if (cursor.moveToFirst()) cursor.getInt(0) else null
                        }
                        // The row is addressed by hdx and sdx, both concatenated into the where
                        // clause.
                        outer.outer.outer.sqLiteDatabase?.delete(
                            "schedule",
                            "hdx = " + outer.outer.outer.mainHdx + " AND sdx = " + sdx,
                            null
                        )
                        scheduleDatabaseSequenceList.clear()
                        // Refills the list with the sequences left after the delete, using the
                        // query string resource formatted with mainHdx.
                        outer.outer.outer.sqLiteDatabase?.rawQuery(
                            java.lang.String.format(
                                outer.outer.outer.mainActivity.getString(R.string.query_select_schedule_by_hdx),
                                outer.outer.outer.mainHdx
                            ), null
                        )?.use { cursor ->
                            while (cursor.moveToNext()) {
                                scheduleDatabaseSequenceList.add(
                                    cursor.getInt(
                                        cursor.getColumnIndex("sequence")
                                    )
                                )
                            }
                        }
                        // When no rows are left, the in-memory model is cleared and all rows for
                        // mainHdx are deleted. After the clear, getOrNull returns null for every
                        // later index, so the rest of the deletion loop skips and the update loop
                        // below finds no match and inserts every server entry.
                        if (scheduleDatabaseSequenceList.size == 0) {
                            outer.outer.outer.scheduleModel.clear()
                            outer.outer.outer.sqLiteDatabase?.delete(
                                "schedule",
                                "hdx = " + outer.outer.outer.mainHdx,
                                null
                            )
                        } else {
                            // Each stored sequence above the removed one is lowered by one, and
                            // each update is keyed by the old value read from the query. With
                            // sequences 0, 1, 2, 3 and the row at 1 removed, the rows at 2 and 3
                            // get updates setting them to 1 and 2.
                            for (sequenceIndexes in 0 until scheduleDatabaseSequenceList.size) {
                                if (scheduleDatabaseSequenceList.getOrNull(sequenceIndexes) != null) {
                                    val sequence = scheduleDatabaseSequenceList[sequenceIndexes]
                                    if (removedSequence != null && sequence > removedSequence) {
                                        contentValues.clear()
                                        contentValues.put("sequence", sequence - 1)
                                        outer.outer.outer.sqLiteDatabase?.update(
                                            "schedule",
                                            contentValues,
                                            "hdx = " + outer.outer.outer.mainHdx + " AND sequence = " + sequence,
                                            null
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // update schedule
            for (scheduleServerIndexes in 0 until scheduleDataArray.length()) {
                // Upserts each server entry. Its "id" is matched against the sid of "schedule"
                // entries in scheduleModel, and the loop stops at the first match.
                var scheduleExistInDatabase = false
                val scheduleJsonObject: JSONObject =
                    scheduleDataArray.getJSONObject(scheduleServerIndexes)
                val scheduleId: String = scheduleJsonObject.getString("id")
                for (scheduleDatabaseIndexes in 0 until outer.outer.outer.scheduleModel.size) {
                    if (outer.outer.outer.scheduleModel.getOrNull(scheduleDatabaseIndexes) != null &&
                        outer.outer.outer.scheduleModel[scheduleDatabaseIndexes].scheduleOrTimer == "schedule"
                        && scheduleId == outer.outer.outer.scheduleModel[scheduleDatabaseIndexes].sid) {
                        scheduleExistInDatabase = true
                        break
                    }
                }
                // The columns are rebuilt for every entry, so no value left by an earlier row or
                // by the renumbering above carries over. hdx, sid and the "schedule" marker
                // identify the row.
                contentValues.clear()
                contentValues.put("hdx", outer.outer.outer.mainHdx)
                contentValues.put("sid", scheduleId)
                contentValues.put("scheduleOrTimer", "schedule")
                val contentsJsonObject = JSONObject()
                // Without a "device" object, the three device columns are stored as empty strings
                // rather than left unset.
                if (scheduleJsonObject.has("device")) {
                    val deviceObject = scheduleJsonObject.getJSONObject("device")
                    contentValues.put("type", deviceObject.getString("type"))
                    contentValues.put("gidOrDid", deviceObject.getString("id"))
                    contentValues.put("name", deviceObject.getString("name"))
                } else {
                    contentValues.put("type", "")
                    contentValues.put("gidOrDid", "")
                    contentValues.put("name", "")
                }
                // power, days, times and isActive are required. A missing or mistyped one makes
                // the getter throw JSONException, which aborts and rolls back this stage.
                // brightness and yellowValue are copied only when present, and must then read as
                // ints.
                contentsJsonObject.put("power", scheduleJsonObject.getString("power"))
                if (scheduleJsonObject.has("brightness")) {
                    contentsJsonObject.put(
                        "brightness",
                        scheduleJsonObject.getInt("brightness")
                    )
                }
                if (scheduleJsonObject.has("yellowValue")) {
                    contentsJsonObject.put(
                        "yellowValue",
                        scheduleJsonObject.getInt("yellowValue")
                    )
                }
                contentsJsonObject.put("days", scheduleJsonObject.getJSONArray("days"))
                contentsJsonObject.put("times", scheduleJsonObject.getString("times"))
                contentsJsonObject.put("isActive", scheduleJsonObject.getBoolean("isActive"))
                // All the collected fields go into the single contents column as one JSON text.
                contentValues.put("contents", contentsJsonObject.toString())
                // An existing row is updated in place by hdx and sid, with sid bound as an
                // argument. Its sequence and sdx are kept, because neither was put into
                // contentValues after the clear.
                if (scheduleExistInDatabase) {
                    outer.outer.outer.sqLiteDatabase?.update(
                        "schedule",
                        contentValues,
                        "hdx = " + outer.outer.outer.mainHdx + " AND sid = ?",
                        arrayOf(scheduleId)
                    )
                } else {
                    // A new row is appended at the end: its sequence is the row count the hdx
                    // query returns, so with rows at 0, 1 and 2 it gets 3. The count is taken
                    // again before each insert, so several new entries get consecutive values.
                    outer.outer.outer.sqLiteDatabase?.rawQuery(
                        java.lang.String.format(
                            outer.outer.outer.mainActivity.getString(R.string.query_select_schedule_by_hdx),
                            outer.outer.outer.mainHdx
                        ), null
                    )?.use { cursor ->
                        contentValues.put(
                            "sequence",
                            cursor.count
                        )
                        outer.outer.outer.sqLiteDatabase?.insert("schedule", null, contentValues)
                    }
                }
            }
            // Marks the schedule writes for commit. The commit itself happens in endTransaction in
            // finally, after the timer request has been queued.
            outer.outer.outer.sqLiteDatabase?.setTransactionSuccessful()
            // The timer fetch is built only after the schedule entries have all been parsed and
            // written, so a schedule failure means no timer sync. It receives this listener and
            // the shared sequence list.
            val timerRequest: TimerStringRequest = TimerStringRequest(
                this,
                scheduleDatabaseSequenceList,
                com.android.volley.Request.Method.GET,
                "https://prod.api.lighting.example/timer/v1",
                object : Response.Listener<String?> {
                    // Runs when the timer body arrives, after the schedule transaction has ended.
                    // It checks the database again and opens a second transaction, so committed
                    // schedule changes stay even if this stage rolls back.
                    override fun onResponse(response: String?) {
                        if (outer.outer.outer.sqLiteDatabase != null &&
                            outer.outer.outer.sqLiteDatabase?.isOpen!!) {
                            outer.outer.outer.sqLiteDatabase?.beginTransaction()
                            try {
                            val jsonObject = JSONObject(response)
                            // A missing or non-array "data" throws as in the schedule stage; here
                            // the catch returns, so the finishing steps below are skipped.
                            val timerDataArray = jsonObject.get("data") as JSONArray
                            // Read once, for the same reason as in the schedule stage, so the
                            // getOrNull guards cover a scheduleModel cleared mid-loop.
                            val scheduleModelSize: Int = outer.outer.outer.scheduleModel.size
                            // delete removed timers
                            for (timerDatabaseIndexes in 0 until scheduleModelSize) {
                                // Same pass as for schedules, restricted to entries marked
                                // "timer". A local timer whose sid no server entry carries is
                                // deleted by its sdx.
                                if (outer.outer.outer.scheduleModel.getOrNull(timerDatabaseIndexes) != null &&
                                    outer.outer.outer.scheduleModel[timerDatabaseIndexes].scheduleOrTimer == "timer") {
                                    // The deletion, refill, clear-all and renumbering below follow
                                    // the schedule stage step by step. The renumbering update is
                                    // not limited by scheduleOrTimer, so schedule rows after a
                                    // removed timer move down too.
                                    val schedule: Int = outer.outer.outer.scheduleModel[timerDatabaseIndexes].sdx
                                    val sid: String = outer.outer.outer.scheduleModel[timerDatabaseIndexes].sid
                                    var deleteTimer = true
                                    for (timerServerIndexes in 0 until timerDataArray.length()) {
                                        if (sid == (timerDataArray.getJSONObject(
                                                timerServerIndexes
                                            )).getString("id")
                                        ) {
                                            deleteTimer = false
                                        }
                                    }
                                    if (deleteTimer) {
                                        // Read before the delete; earlier removals may have shifted it.
                                        // A row already gone (another refresh deleted it) leaves no gap to close.
                                        val removedSequence = outer.outer.outer.sqLiteDatabase?.rawQuery("SELECT sequence FROM schedule WHERE hdx = " + outer.outer.outer.mainHdx + " AND sdx = " + schedule, null)?.use { cursor ->
                                            if (cursor.moveToFirst()) cursor.getInt(0) else null
                                        }
                                        outer.outer.outer.sqLiteDatabase?.delete(
                                            "schedule",
                                            "hdx = " + outer.outer.outer.mainHdx + " AND sdx = " + schedule,
                                            null
                                        )
                                        scheduleDatabaseSequenceList.clear()
                                        outer.outer.outer.sqLiteDatabase?.rawQuery(
                                            java.lang.String.format(
                                                outer.outer.outer.mainActivity.getString(
                                                    R.string.query_select_schedule_by_hdx
                                                ),
                                                outer.outer.outer.mainHdx
                                            ), null
                                        )?.use { cursor ->
                                            while (cursor.moveToNext()) {
                                                scheduleDatabaseSequenceList.add(
                                                    cursor.getInt(
                                                        cursor.getColumnIndex(
                                                            "sequence"
                                                        )
                                                    )
                                                )
                                            }
                                        }
                                        // As in the schedule stage, clearing scheduleModel here
                                        // makes the timer update loop below insert every server
                                        // timer as a new row.
                                        if (scheduleDatabaseSequenceList.size == 0) {
                                            outer.outer.outer.scheduleModel.clear()
                                            outer.outer.outer.sqLiteDatabase?.delete(
                                                "schedule",
                                                "hdx = " + outer.outer.outer.mainHdx,
                                                null
                                            )
                                        } else {
                                            for (sequenceIndexes in 0 until scheduleDatabaseSequenceList.size) {
                                                if (scheduleDatabaseSequenceList.getOrNull(sequenceIndexes) != null) {
                                                    val sequence =
                                                        scheduleDatabaseSequenceList[sequenceIndexes]
                                                    if (removedSequence != null && sequence > removedSequence) {
                                                        contentValues.clear()
                                                        contentValues.put(
                                                            "sequence",
                                                            sequence - 1
                                                        )
                                                        outer.outer.outer.sqLiteDatabase?.update(
                                                            "schedule",
                                                            contentValues,
                                                            "hdx = " + outer.outer.outer.mainHdx + " AND sequence = " + sequence,
                                                            null
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // update timer
                            for (timerServerIndexes in 0 until timerDataArray.length()) {
                                // The timer upsert mirrors the schedule one. It matches "id"
                                // against the sid of "timer" entries and stops at the first match.
                                var timerExistInDatabase = false
                                val timerJsonObject: JSONObject =
                                    timerDataArray.getJSONObject(timerServerIndexes)
                                val dsid: String = timerJsonObject.getString("id")
                                for (timerDatabaseIndexes in 0 until outer.outer.outer.scheduleModel.size) {
                                    if (outer.outer.outer.scheduleModel.getOrNull(timerDatabaseIndexes) != null &&
                                        outer.outer.outer.scheduleModel[timerDatabaseIndexes].scheduleOrTimer == "timer"
                                        && dsid == outer.outer.outer.scheduleModel[timerDatabaseIndexes].sid) {
                                        timerExistInDatabase = true
                                        break
                                    }
                                }
                                contentValues.clear()
                                contentValues.put("hdx", outer.outer.outer.mainHdx)
                                contentValues.put("sid", dsid)
                                // The "timer" marker separates these rows from schedules in the
                                // shared schedule table.
                                contentValues.put("scheduleOrTimer", "timer")
                                val contentsJsonObject = JSONObject()
                                if (timerJsonObject.has("device")) {
                                    val deviceObject = timerJsonObject.getJSONObject("device")
                                    contentValues.put("type", deviceObject.getString("type"))
                                    contentValues.put("gidOrDid", deviceObject.getString("id"))
                                    contentValues.put("name", deviceObject.getString("name"))
                                } else {
                                    contentValues.put("type", "")
                                    contentValues.put("gidOrDid", "")
                                    contentValues.put("name", "")
                                }
                                contentsJsonObject.put("power", timerJsonObject.getString("power"))
                                if (timerJsonObject.has("brightness")) {
                                    contentsJsonObject.put(
                                        "brightness",
                                        timerJsonObject.getInt("brightness")
                                    )
                                }
                                if (timerJsonObject.has("yellowValue")) {
                                    contentsJsonObject.put(
                                        "yellowValue",
                                        timerJsonObject.getInt("yellowValue")
                                    )
                                }
                                // Timers require power, duration, endTimes (read as an int) and
                                // isActive instead of days and times. A missing one throws and
                                // rolls back only the timer stage.
                                contentsJsonObject.put(
                                    "duration",
                                    timerJsonObject.getString("duration")
                                )
                                contentsJsonObject.put("endTimes", timerJsonObject.getInt("endTimes"))
                                contentsJsonObject.put(
                                    "isActive",
                                    timerJsonObject.getBoolean("isActive")
                                )
                                contentValues.put("contents", contentsJsonObject.toString())
                                // As for schedules, the update keeps the row's sequence and sdx.
                                if (timerExistInDatabase) {
                                    outer.outer.outer.sqLiteDatabase?.update(
                                        "schedule",
                                        contentValues,
                                        "hdx = " + outer.outer.outer.mainHdx + " AND sid = ?",
                                        arrayOf(dsid)
                                    )
                                } else {
                                    // A new timer's sequence is the count of every row the hdx
                                    // query returns, schedules included, so it lands after all of
                                    // them.
                                    outer.outer.outer.sqLiteDatabase?.rawQuery(
                                        java.lang.String.format(
                                            outer.outer.outer.mainActivity.getString(R.string.query_select_schedule_by_hdx),
                                            outer.outer.outer.mainHdx
                                        ), null
                                    )?.use { cursor ->
                                        contentValues.put(
                                            "sequence",
                                            cursor.count
                                        )
                                        outer.outer.outer.sqLiteDatabase?.insert("schedule", null, contentValues)
                                    }
                                }
                            }
                            // Marks the timer writes for commit; endTransaction in finally commits
                            // them.
                            outer.outer.outer.sqLiteDatabase?.setTransactionSuccessful()
                            } catch (e: JSONException) {
                                // Shows the failure toast and returns, so endTransaction in
                                // finally rolls back the timer writes, getServerFinished is left
                                // unchanged and no refresh from the database happens.
                                failRefresh()
                                return
                            } catch (e: ClassCastException) {
                                failRefresh()
                                return
                            } finally {
                                outer.outer.outer.sqLiteDatabase?.endTransaction()
                            }
                            // Reached only after the timer transaction has committed. The flag is
                            // set, the view is rebuilt from the database, and the progress
                            // indicator is dismissed without a toast.
                            outer.outer.outer.getServerFinished = true
                            outer.outer.outer.refreshByDatabase()
                            outer.outer.outer.dismissInfinityProgress()
                        } else {
                            // If the database is null or closed by the time timers arrive, the
                            // stage fails without writing anything.
                            failRefresh()
                        }
                    }
                },
                Response.ErrorListener { failRefresh() }
            )
            // Sets a 20-second timeout with zero retries, so one timeout or network error reaches
            // the ErrorListener and ends in failRefresh.
            timerRequest.setRetryPolicy(DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
            // The request goes to the app's one request queue.
            RecipeApplication.requestQueue.add(timerRequest)
            } catch (e: JSONException) {
                // A schedule parse failure means no timer request is queued; the finally below
                // rolls back the schedule writes.
                failRefresh()
            } catch (e: ClassCastException) {
                failRefresh()
            } finally {
                // Commits if setTransactionSuccessful was reached and otherwise rolls back. It
                // runs right after the timer request is queued, not after that request completes.
                outer.outer.outer.sqLiteDatabase?.endTransaction()
            }
        } else {
            // A null or closed database fails the refresh before any parsing.
            failRefresh()
        }
    }

    /**
     * Dismisses the progress with the failure toast: for a closed database, a failed timer fetch,
     * or a body that can't be read or has an entry without a field (its writes are rolled back).
     */
    private fun failRefresh() {
        // Used by both stages and by the error listener; it dismisses the progress indicator and
        // shows the toast but leaves getServerFinished unchanged.
        outer.outer.outer.dismissInfinityProgress()
        Toast.makeText(outer.outer.outer.mainActivity, outer.outer.outer.mainActivity.getString(R.string.toast_refresh_auto_fail),
            Toast.LENGTH_SHORT).show()
    }

}
