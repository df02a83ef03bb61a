/*
 * Handles the category list response from a refresh. On ResponseStatus 200 it syncs the local
 * "appliance" SQLite table with the Data array, then has the activity reload from the database.
 * Each in-memory model entry is matched to the array by comparing its type with prettyString, and
 * unmatched rows are removed by adx. A parse failure or non-200 status shows the refresh-failure
 * toast and leaves the table unchanged.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast
import com.android.volley.Response
import org.json.JSONObject

class GroupListResponseListener<T>(private val outer: RefreshCategoryAction): Response.Listener<String>{
    override fun onResponse(response: String?) {
        // The progress indicator is dismissed before parsing, so it closes even if the body is
        // null or not valid JSON; such a body shows the failure toast.
        outer.activity.dismissInfinityProgress()
        val json = try {
            JSONObject(response!!)
        } catch (e: Exception) {
            Toast.makeText(outer.activity, outer.activity.getString(R.string.toast_refresh_appliance_list_fail), Toast.LENGTH_SHORT).show()
            return
        }
        if (json.has("ResponseStatus") && json.getInt("ResponseStatus") == 200) {
            val data = json.getJSONArray("Data")

            // With an empty in-memory model, every appliance row is deleted, so the table is
            // rebuilt only from this response.
            if (outer.activity.applianceModel.size == 0) {
                outer.activity.applianceModel.clear()
                outer.activity.sqLiteDatabase.delete("appliance", null, null)
            } else {
                for (index in 0 until outer.activity.applianceModel.size) {
                    if (outer.activity.applianceModel.getOrNull(index) != null) {
                        var exist = false
                        val adx = outer.activity.applianceModel[index].adx

                        for (ad in 0 until data.length()) {
                            val sub = data.getJSONObject(ad)
                            // An entry is kept if any element's prettyString equals its type. For
                            // example, types A and B against prettyStrings B and C delete only A's
                            // row by its adx, and rows for B and C are then inserted below.
                            if (outer.activity.applianceModel[index].type == sub.getString("prettyString")) {
                                exist = true
                            }
                        }

                        if (!exist) {
                            outer.activity.sqLiteDatabase.delete("appliance", "adx = $adx", null)
                        }
                    }
                }
            }

            // One ContentValues object is reused for every row; manufacturers is always "{}" and
            // code comes from cateCode.
            val contentValues = ContentValues()
            for(index in 0 until data.length()){
                val sub = JSONObject(data.get(index).toString())

                contentValues.put("type", sub.getString("prettyString"))
                contentValues.put("manufacturers", "{}")
                contentValues.put("code", sub.getString("cateCode"))
                outer.activity.sqLiteDatabase.insert("appliance", null, contentValues)

                contentValues.clear()
            }

            // This runs only after all deletes and inserts, so the reload reads the final table.
            outer.activity.refreshByDatabase()
        } else {
            //提示畫面刷新失敗
            Toast.makeText(outer.activity, outer.activity.getString(R.string.toast_refresh_appliance_list_fail), Toast.LENGTH_SHORT).show()
        }
    }
}
