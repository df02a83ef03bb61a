/*
 * Fetches the models for the selected category and manufacturer codes and stores them in the
 * manufacturer entry of the appliance's manufacturers JSON. On ResponseStatus 200, Data.Items
 * becomes four parallel arrays of names, IR ids, category codes and control kinds. These replace
 * the matching fields of the entry keyed by selectManufacturer. The whole dictionary is then
 * written back to the appliance table, and the activity reloads from it. Any other status or a
 * Volley error hides the progress indicator and shows a failure toast.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONArray
import org.json.JSONObject

class RefreshModelAction(private val activity: AddApplianceActivity): () -> Unit {

    override fun invoke() {
        val makeLightListBody = {
            val body = JSONObject()
            body.put("cateCode", activity.selectApplianceCode)
            body.put("manuCode", activity.selectManufacturerCode)

            val request = object: JsonObjectRequest(Request.Method.POST, "https://api.appliance-service.example/prod/system/elect/product", body, Response.Listener<JSONObject> { response ->
                activity.dismissInfinityProgress()
                // The status check reads ResponseStatus from the JSON body, not the HTTP code.
                if(response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
                    val modelValue = ContentValues()
                    val modelDictionary = JSONObject()
                    // The four arrays grow together, one element per item, so index i in each
                    // describes the same model.
                    val modelArray = JSONArray()
                    val idArray = JSONArray()
                    val cateCodeArray = JSONArray()
                    val controlArray = JSONArray()
                    val dataObject = response.getJSONObject("Data")
                    val itemsArray = dataObject.getJSONArray("Items")
                    for (i in 0 until itemsArray.length()) {
                        val modelItem = JSONObject(itemsArray[i].toString())
                        // Models with a "power" IR signal are controlled by power, others by on/off
                        var controlString = "onOff"
                        val irSignalsArray = modelItem.getJSONArray("irSignals")
                        // A single signal named power anywhere in the list is enough. Example:
                        // signals [up, power] give power, while [up, down] or an empty list keep
                        // onOff.
                        for (j in 0 until irSignalsArray.length()) {
                            val irSignal = JSONObject(irSignalsArray[j].toString())
                            if(irSignal.getString("actionName") == "power") {
                                controlString = "power"
                            }
                        }

                        // Each item must carry prettyString, irId and cateCode, or getString
                        // throws before the arrays are extended.
                        modelArray.put(modelItem.getString("prettyString"))
                        idArray.put(modelItem.getString("irId"))
                        cateCodeArray.put(modelItem.getString("cateCode"))
                        controlArray.put(controlString)
                    }

                    // Only the first appliance of the selected type is read because of the break;
                    // if none matches, modelDictionary stays empty and an empty object is written.
                    for (i in activity.applianceModel.indices) {
                        if(activity.applianceModel.getOrNull(i) != null) {
                            if(activity.applianceModel[i].type == activity.selectAppliance) {
                                val currentManufacturerDictionary = JSONObject(activity.applianceModel[i].manufacturers)
                                val dictionaryKeyIteration = currentManufacturerDictionary.keys()
                                while (dictionaryKeyIteration.hasNext()) {
                                    val dictionaryKey = dictionaryKeyIteration.next()
                                    // Every stored key is copied into modelDictionary, so other
                                    // manufacturers keep their entries; if selectManufacturer is
                                    // not among the keys, the new arrays are stored nowhere.
                                    if (activity.selectManufacturer == dictionaryKey) {
                                        // manufacturerEntry belongs to the copy parsed from the
                                        // stored string, so editing it does not touch applianceModel.
                                        val manufacturerEntry = currentManufacturerDictionary.getJSONObject(dictionaryKey)
                                        manufacturerEntry.put("model", modelArray)
                                        manufacturerEntry.put("id", idArray)
                                        manufacturerEntry.put("cateCode", cateCodeArray)
                                        manufacturerEntry.put("control", controlArray)
                                        modelDictionary.put(dictionaryKey, manufacturerEntry)
                                    } else {
                                        modelDictionary.put(dictionaryKey, currentManufacturerDictionary.getJSONObject(dictionaryKey))
                                    }
                                }
                                break
                            }
                        }
                    }

                    modelValue.put("manufacturers", modelDictionary.toString())
                    // Rows are matched by type, so each row with the selected type receives this
                    // manufacturers string.
                    activity.sqLiteDatabase.update("appliance", modelValue, "type = ?", arrayOf("${activity.selectAppliance}"))
                    // Reloading runs after the update so the activity shows the new model list.
                    activity.refreshByDatabase()

                } else {
                    Toast.makeText(activity, activity.getString(R.string.toast_refresh_model_fail), Toast.LENGTH_SHORT).show()
                }
            }, Response.ErrorListener {
                activity.dismissInfinityProgress()
                Toast.makeText(activity, activity.getString(R.string.toast_refresh_model_fail), Toast.LENGTH_SHORT).show()
            }
            ) {
                // The headers are rebuilt on each call, so the session token is read when Volley
                // prepares the request.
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
        makeLightListBody()
    }
}
