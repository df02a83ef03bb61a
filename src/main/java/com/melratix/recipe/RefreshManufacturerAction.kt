/*
 * Refreshes the manufacturers of the selected appliance type by POSTing the type to the
 * manufacturer endpoint, turning the returned Data array into localized names and codes, and
 * merging them with the manufacturers JSON stored on the matching applianceModel entry. The merged
 * JSON is written to the appliance table row for that type, and then the activity reloads from the
 * database. Every outcome hides the progress indicator first; a non-200 ResponseStatus or a Volley
 * error shows the same failure toast.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.os.Build
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONArray
import org.json.JSONObject

class RefreshManufacturerAction(private val activity: AddApplianceActivity): () -> Unit {
    override fun invoke() {
        val makeManufacturerBody = {
            val manufacturerBody = JSONObject()
            manufacturerBody.put("prettyString", activity.selectAppliance)
            val request = object: JsonObjectRequest(Request.Method.POST, "https://api.appliance-service.example/prod/system/elect/manufacturer", manufacturerBody, Response.Listener<JSONObject> { response ->
                activity.dismissInfinityProgress()
                // Success depends on a ResponseStatus field equal to 200 inside the JSON body, not
                // on the HTTP status alone.
                if(response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
                    val manufacturerValue = ContentValues()
                    val manufacturerDictionary = JSONObject()
                    // This list and manuCodeArray are filled in step, so index i in both refers to
                    // the same Data item.
                    val localeManufacturerArray = ArrayList<String>()
                    val manuCodeArray = ArrayList<String>()
                    val dataArray = response.getJSONArray("Data")
                    for (i in 0 until dataArray.length()) {
                        val manufacturerItem = JSONObject(dataArray[i].toString())
                        // Korean-locale devices show the Korean manufacturer name
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if(activity.resources.configuration.locales[0].country == "KR") {
                                localeManufacturerArray.add(manufacturerItem.getString("ko"))
                            } else {
                                localeManufacturerArray.add(manufacturerItem.getString("en"))
                            }
                        } else {
                            // Before API 24 only the single locale field exists, so the same
                            // country check runs on it.
                            if(activity.resources.configuration.locale.country == "KR") {
                                localeManufacturerArray.add(manufacturerItem.getString("ko"))
                            } else {
                                localeManufacturerArray.add(manufacturerItem.getString("en"))
                            }
                        }
                        manuCodeArray.add(manufacturerItem.getString("manuCode"))
                    }

                    // For each name, the first appliance of the selected type gets an entry
                    // holding the code and four empty arrays, and stored entries are then copied
                    // over any name the server also returned. Example: the server returns A and B,
                    // and the stored JSON holds B with models and C; the result is A with empty
                    // arrays, B with its stored models, and C dropped.
                    for (key in localeManufacturerArray.indices) {
                        localeManufacturerArray.getOrNull(key)?.let {
                            for (count in activity.applianceModel.indices) {
                                val appliance = activity.applianceModel.getOrNull(count)
                                // Only the first matching appliance is used because of the break;
                                // if none matches, the dictionary stays empty and an empty object
                                // is written.
                                if(appliance != null && appliance.type == activity.selectAppliance) {
                                    val manufacturerEntry = JSONObject()
                                    manufacturerEntry.put("manuCode", manuCodeArray[key])
                                    manufacturerEntry.put("model", JSONArray())
                                    manufacturerEntry.put("id", JSONArray())
                                    manufacturerEntry.put("cateCode", JSONArray())
                                    manufacturerEntry.put("control", JSONArray())

                                    // If two items share a localized name, put replaces the
                                    // earlier entry, so the later manuCode is kept.
                                    manufacturerDictionary.put(localeManufacturerArray[key], manufacturerEntry)

                                    val currentManufacturerDictionary = JSONObject(appliance.manufacturers)
                                    val dictionaryKeyIteration = currentManufacturerDictionary.keys()
                                    while (dictionaryKeyIteration.hasNext()) {
                                        val dictionaryKey = dictionaryKeyIteration.next()
                                        // The merge reruns for every name but gives the same
                                        // result each time, because it checks against the whole
                                        // name list.
                                        if(localeManufacturerArray.contains(dictionaryKey)) {
                                            manufacturerDictionary.remove(dictionaryKey)
                                            manufacturerDictionary.put(dictionaryKey, currentManufacturerDictionary.getJSONObject(dictionaryKey))
                                        }
                                    }

                                    break
                                }
                            }
                        }
                    }
                    manufacturerValue.put("manufacturers", manufacturerDictionary.toString())
                    // Rows are matched by type, so every row with the selected type receives this
                    // manufacturers string.
                    activity.sqLiteDatabase.update("appliance", manufacturerValue, "type = ?", arrayOf("${activity.selectAppliance}"))
                    activity.refreshByDatabase()
                } else {
                    Toast.makeText(activity, activity.getString(R.string.toast_refresh_manufacturer_fail), Toast.LENGTH_SHORT).show()
                }
            }, Response.ErrorListener {
                activity.dismissInfinityProgress()
                Toast.makeText(activity, activity.getString(R.string.toast_refresh_manufacturer_fail), Toast.LENGTH_SHORT).show()
            }
            ) {
                // As in LightListStringRequest, the token is read each time Volley asks for
                // headers.
                override fun getHeaders(): MutableMap<String, String> {
                    val headerParams = HashMap<String, String>()
                    headerParams["Authorization"] = "Bearer" + " " + RecipeApplication.cognitoUserSession.accessToken.jwtToken

                    headerParams["Content-Type"] = "application/json"
                    return headerParams
                }
            }

            request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

            RecipeApplication.requestQueue.add(request)
        }
        makeManufacturerBody()
    }

}
