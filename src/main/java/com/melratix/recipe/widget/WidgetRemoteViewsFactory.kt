/*
 * Fills a home-screen widget's list with rows for light groups and devices and turns taps on those
 * rows into server actions. getViewAt gives each row's on and off views a fill-in intent whose
 * "event" extra names an action and a gid or did. callEvent parses that string and dispatches to
 * the matching action method, or defers the action through refreshByServer while no devices are
 * loaded. Each action method finds its record by id in the shared lists, broadcasts progress to
 * WidgetProvider and hands an index or copied fields to a task via RecipeApplication.refreshToken.
 * onCreate or callEvent must set the context before anything else runs.
 */
package com.melratix.recipe.widget

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import androidx.core.content.ContextCompat
import com.melratix.recipe.R
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.model.DeviceModel
import com.melratix.recipe.model.LightsGroupModel
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.properties.Delegates
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Supplies the widget's list rows. The lists, the busy flag and the context live in the companion
 * object, so callEvent and every factory instance share one copy.
 * The refresh and each action run through their own classes (RefreshByServerLambda, GroupOn,
 * LightOnOffAction, ApplianceOn*, ApplianceOff*, ApplianceCloseTask), which send what the backend
 * serves; each byCallBacks block beside them, written for RecipeApplication's callback calls and
 * an older device record, compiles and is not run.
 */
class WidgetRemoteViewsFactory(private val appContext: Context): RemoteViewsService.RemoteViewsFactory {
    /**
     * State here outlives any one factory instance. onCreate and callEvent write context.
     * refreshByServer and the action methods read the lists and the flag, and may change them.
     * getCount and getViewAt render from the same lists without copying them.
     */
    companion object {
        /**
         * Delegates.notNull makes any read before the first assignment throw
         * IllegalStateException, so onCreate or callEvent has to run before showProgress,
         * dismissProgress, refreshByServer or any action method. The private setter limits writes
         * to this class and its companion.
         */
        var context: Context by Delegates.notNull()
            private set
        /**
         * Group rows, shown before the devices. groupOn and groupOff look groups up here by gid
         * and pass the found index to their tasks rather than the record itself.
         */
        internal val lightsGroupModel = mutableListOf<LightsGroupModel>()
        /**
         * Device rows, shown after the groups. Whether this list is empty decides three things:
         * getCount returns 0, callEvent defers every action through refreshByServer, and
         * dismissProgress picks the Hub action.
         */
        internal val deviceModel = mutableListOf<DeviceModel>()
        /**
         * Busy flag for server reloads. refreshByServer raises it before sending and lowers it
         * again only on its logged-out path. A plain refresh (both arguments empty) returns early
         * while it is true, but a refresh carrying a follow-up action still goes through.
         */
        internal var getServerWhile = false

        /**
         * Asks WidgetProvider, by an explicit broadcast, to show its progress state. Each action
         * method calls it just before handing work to refreshToken, and a logged-in
         * refreshByServer calls it before its request.
         */
        private fun showProgress() {
            val intent = Intent(this.context, WidgetProvider::class.java)
            // The data URI is the intent's own URI form, taken while the intent holds only the
            // component and before the action is set. The show and dismiss intents therefore carry
            // the same data and differ only by action.
            intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
            intent.action = "${context.packageName}.appwidget.action.showProgress"
            // sendBroadcast returns at once; the provider handles the action when the broadcast is
            // delivered.
            this.context.sendBroadcast(intent)
        }

        /**
         * Ends the progress state through WidgetProvider. The action depends on the device list at
         * call time. Right after the logged-out branch of refreshByServer clears the lists, it is
         * the Hub variant; once devices are loaded, it is the plain one.
         */
        fun dismissProgress() {
            val intent = Intent(this.context, WidgetProvider::class.java)
            intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
            // A list size is never negative, so this is simply a test for an empty device list.
            if (deviceModel.size <= 0)
                intent.action = "${context.packageName}.appwidget.action.dismissProgressHub"
            else
                intent.action = "${context.packageName}.appwidget.action.dismissProgress"
            this.context.sendBroadcast(intent)
        }

        /**
         * Starts a server reload of the lists. afterFunction is either empty, for a plain refresh,
         * or one of the five action names that callEvent and the action methods pass ("groupOn",
         * "groupOff", "lightOnOff", "applianceOn", "applianceOff"). gidOrDid is the matching id.
         * Both are forwarded unchanged. The action methods fall back to a plain call when their id
         * is not found.
         */
        fun refreshByServer(afterFunction: String, gidOrDid: String) {
            // A plain refresh is skipped while another server request is running
            if (getServerWhile && afterFunction == "" && gidOrDid == "") {
                return
            }
            // Raised before the login check, so both branches start with the flag set. The
            // logged-out branch lowers it again at once; on the logged-in branch this method does
            // not lower it itself.
            getServerWhile = true
            // Private preferences file named after the package. getViewAt reads the same file and
            // "login" key, so a logged-out user gets empty lists here and blank rows there.
            val sharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            // A missing key defaults to false, so a fresh install takes the logged-out branch.
            if (sharedPreferences.getBoolean("login", false)) {
                // Progress is shown only for a logged-in reload; the logged-out branch goes
                // straight to dismissProgress.
                showProgress()

                // The lists are refilled by DeviceResponseListener once the answers arrive, so the old
                // entries stay in place until then.
                RecipeApplication.refreshToken(RefreshByServerLambda(this, afterFunction, gidOrDid, sharedPreferences))
                val byCallBacks = {
                    deviceModel.clear()
                    lightsGroupModel.clear()
                    RecipeApplication.getServerDevice("all", object : RecipeApplication.CallBackGetServerDevice {
                        @SuppressLint("ObsoleteSdkInt", "UseCompatLoadingForDrawables")
                        override fun done(responseCode: Int, response: String) {
                            val devices = JSONArray(response)
                            for (i in 0 until devices.length()) {
                                val hid = devices.getJSONObject(i).getString("hid")
                                val did = devices.getJSONObject(i).getString("did")
                                val address = devices.getJSONObject(i).getString("address")
                                val type = devices.getJSONObject(i).getString("type")
                                val name = devices.getJSONObject(i).getString("name")
                                val contentsOfDevice = when {
                                    devices.getJSONObject(i).has("contentsOfDevice") -> devices.getJSONObject(i).getString("contentsOfDevice")
                                    else -> "{}"
                                }
                                val connectivity = when {
                                    devices.getJSONObject(i).has("connectivity") -> devices.getJSONObject(i).getString("connectivity")
                                    else -> "offline"
                                }
                                val addOnOfDevice = when {
                                    devices.getJSONObject(i).has("addOnOfDevice") -> JSONObject(devices.getJSONObject(i).getString("addOnOfDevice")).toString()
                                    else -> "{}"
                                }
                                deviceModel.add(DeviceModel(i, 0, hid, did, address, type, name, contentsOfDevice, connectivity, i, addOnOfDevice))
                            }
                            RecipeApplication.getServerGroup(object : RecipeApplication.CallBackGetServerGroup {
                                override fun done(responseCode: Int, response: String) {
                                    val groups = JSONArray(response)
                                    for (i in 0 until groups.length()) {
                                        val gid = groups.getJSONObject(i).getString("gid")
                                        val name = groups.getJSONObject(i).getString("name")
                                        val deviceIdList = groups.getJSONObject(i).getString("deviceIdList")
                                        val connectivity = when {
                                            groups.getJSONObject(i).has("connectivity") -> groups.getJSONObject(i).getString("connectivity")
                                            else -> "offline"
                                        }
                                        val addOnOfGroup = when {
                                            groups.getJSONObject(i).has("addOnOfGroup") -> JSONObject(groups.getJSONObject(i).getString("addOnOfGroup")).toString()
                                            else -> "{}"
                                        }
                                        lightsGroupModel.add(LightsGroupModel(i, 0, gid, "", name, deviceIdList, "{}", connectivity, i, addOnOfGroup, name != "all"))
                                    }
                                    @Suppress("FoldInitializerAndIfToElvis")
                                    if (afterFunction == "groupOn") {
                                        return groupOn(gidOrDid)
                                    }
                                    else if (afterFunction == "groupOff") {
                                        return groupOff(gidOrDid)
                                    }
                                    else if (afterFunction == "lightOnOff") {
                                        return lightOnOff(gidOrDid)
                                    }
                                    else if (afterFunction == "applianceOn") {
                                        return applianceOn(gidOrDid)
                                    }
                                    else if (afterFunction == "applianceOff") {
                                        return applianceOff(gidOrDid)
                                    }
                                    getServerWhile = false
                                    dismissProgress()
                                }
                                override fun offline(responseCode: Int, response: String) {
                                    getServerWhile = false
                                    dismissProgress()
                                }
                            })
                        }
                        override fun offline(responseCode: Int, response: String) {
                            getServerWhile = false
                            dismissProgress()
                        }
                    })
                }
            }
            else {
                // Logged out: the flag is lowered so the next plain refresh is not skipped. Both
                // lists are cleared, so getCount returns 0 and every row disappears. Because
                // deviceModel is empty by then, dismissProgress sends the dismissProgressHub
                // action.
                getServerWhile = false
                deviceModel.clear()
                lightsGroupModel.clear()
                dismissProgress()
            }
        }

        /**
         * Handles a group "on" tap. A linear scan finds the group whose gid equals getGid. When
         * found, it shows progress and hands the index to GroupOn through refreshToken. An unknown
         * gid, for example a group dropped by a reload since its row was drawn, falls back to a
         * plain refresh. refreshByServer skips that refresh while another request is running.
         */
        fun groupOn(getGid: String) {
            var foundAt = -1
            // The loop breaks on the first match, so with duplicate gids only the earliest group
            // is ever acted on.
            for (i in 0 until lightsGroupModel.size) {
                if (lightsGroupModel[i].gid == getGid) {
                    foundAt = i
                    break
                }
            }
            if (foundAt != -1) {
                showProgress()
                // Ref.IntRef is a mutable Int holder from the Kotlin runtime. It carries foundAt,
                // the group's position in lightsGroupModel at scan time, not the gid itself.
                RecipeApplication.refreshToken(GroupOn(Ref.IntRef().apply { element = foundAt }))
                val byCallBacks = {
                    val gid = lightsGroupModel[foundAt].gid
                    val controls = JSONArray()
                    val action = JSONObject()
                    action.put("action", 0)
                    controls.put(action)
                    RecipeApplication.putServerGroup(gid, controls, object: RecipeApplication.CallBackPutServerGroup {
                        override fun done(responseCode: Int, response: String) {
                            lightsGroupModel[foundAt].let {
                                it.connectivity = "online"
                                it.addOn = "{}"
                            }
                            refreshByServer("", "")
                        }

                        override fun offline(responseCode: Int, response: String) {
                            refreshByServer("", "")
                        }
                    })
                }
            }
            else {
                // No progress is shown on this path; refreshByServer shows it itself when the user
                // is logged in.
                refreshByServer("", "")
            }
        }

        /**
         * Same lookup, first-match rule and fallback as groupOn, but the found index goes to
         * GroupOff.
         */
        fun groupOff(getGid: String) {
            var foundAt = -1
            for (i in 0 until lightsGroupModel.size) {
                if (lightsGroupModel[i].gid == getGid) {
                    foundAt = i
                    break
                }
            }
            if (foundAt != -1) {
                showProgress()
                RecipeApplication.refreshToken(GroupOff(Ref.IntRef().apply { element = foundAt }))
                val byCallBacks = {
                    val gid = lightsGroupModel[foundAt].gid
                    val controls = JSONArray()
                    val action = JSONObject()
                    action.put("action", 1)
                    controls.put(action)
                    RecipeApplication.putServerGroup(gid, controls, object: RecipeApplication.CallBackPutServerGroup {
                        override fun done(responseCode: Int, response: String) {
                            lightsGroupModel[foundAt].let {
                                it.connectivity = "online"
                                it.addOn = "{}"
                            }
                            refreshByServer("", "")
                        }

                        override fun offline(responseCode: Int, response: String) {
                            refreshByServer("", "")
                        }
                    })
                }
            }
            else {
                refreshByServer("", "")
            }
        }

        /**
         * Handles the single toggle button of a light row. The event names only the did and
         * carries no on or off state. LightOnOffAction receives the companion and the device's
         * index in deviceModel.
         */
        fun lightOnOff(getDid: String) {
            var foundAt = -1
            // The first device with a matching did wins; later duplicates are never reached.
            for (i in 0 until deviceModel.size) {
                if (deviceModel[i].did == getDid) {
                    foundAt = i
                    break
                }
            }
            if (foundAt != -1) {
                showProgress()
                RecipeApplication.refreshToken(LightOnOffAction(this, Ref.IntRef().apply { element = foundAt }))
                val byCallBacks = {
                    val did = deviceModel[foundAt].did
                    val controls = JSONArray()
                    val action = JSONObject()
                    if (deviceModel[foundAt].contents.contains(""""power":"on"""")) {
                        action.put("power", "off")
                        controls.put(action)
                        RecipeApplication.putServerDevice(did, controls, object : RecipeApplication.CallBackPutServerDevice {
                            override fun done(responseCode: Int, response: String) {
                                deviceModel[foundAt].let {
                                    it.connectivity = "online"
                                    it.addOn = "{}"
                                }
                                refreshByServer("", "")
                            }

                            override fun offline(responseCode: Int, response: String) {
                                refreshByServer("", "")
                            }
                        })
                    } else {
                        action.put("power", "on")
                        controls.put(action)
                        RecipeApplication.putServerDevice(did, controls, object : RecipeApplication.CallBackPutServerDevice {
                            override fun done(responseCode: Int, response: String) {
                                deviceModel[foundAt].let {
                                    it.connectivity = "online"
                                    it.addOn = "{}"
                                }
                                refreshByServer("", "")
                            }

                            override fun offline(responseCode: Int, response: String) {
                                refreshByServer("", "")
                            }
                        })
                    }
                }
            }
            else {
                refreshByServer("", "")
            }
        }

        /**
         * Handles the on (or, for blinds, up) button of an appliance row. After finding the
         * device, it copies hid, did, address and type out of the record and parses contents into
         * a new JSONObject before calling refreshToken. The task therefore gets values captured at
         * this moment, independent of later changes to the list entry.
         */
        fun applianceOn(getDid: String) {
            var foundAt = -1
            for (i in 0 until deviceModel.size) {
                if (deviceModel[i].did == getDid) {
                    foundAt = i
                    break
                }
            }
            if (foundAt != -1) {
                val hid = deviceModel[foundAt].hid
                val did = deviceModel[foundAt].did
                val address = deviceModel[foundAt].address
                val type = deviceModel[foundAt].type
                // The JSONObject constructor throws JSONException when contents is not a JSON
                // object, so a malformed record ends the call before any progress is shown.
                val contents = JSONObject(deviceModel[foundAt].contents)
                // Substring test, so any type containing "blind" takes this branch. Unlike
                // applianceOff, no controls count is checked here: a one-control device reaches
                // applianceOn only if some row sends APPLIANCE_ON for it.
                if (type.contains("blind")) {
                    showProgress()
                    // The blind task gets the captured hid, did, address and contents. Unlike the
                    // off tasks, this constructor takes no companion reference.
                    RecipeApplication.refreshToken(ApplianceOnZb(hid, did, address, contents))
                    val byCallBacks = {
                        val controls = JSONArray()
                        val action = JSONObject()
                        action.put("action", 0)
                        controls.put(action)
                        RecipeApplication.putServerDevice(did, controls, object: RecipeApplication.CallBackPutServerDevice {
                            override fun done(responseCode: Int, response: String) {
                                val intensityControls = JSONArray()
                                val intensityAction = JSONObject()
                                intensityAction.put("intensity", contents.getInt("intensity"))
                                intensityControls.put(intensityAction)
                                RecipeApplication.putServerDevice(did, intensityControls, object: RecipeApplication.CallBackPutServerDevice {
                                    override fun done(responseCode: Int, response: String) {
                                        refreshByServer("", "")
                                    }

                                    override fun offline(responseCode: Int, response: String) {
                                        RecipeApplication.putSignOn(object : RecipeApplication.CallBackSignOn {
                                            override fun done(responseCode: Int, response: String) {
                                                RecipeApplication.putServerDevice(did, intensityControls, object: RecipeApplication.CallBackPutServerDevice {
                                                    override fun done(responseCode: Int, response: String) {
                                                        val params = JSONObject()
                                                        params.put("hid", hid)
                                                        params.put("did", did)
                                                        params.put("address", address)
                                                        params.put("contentsOfDevice", contents)
                                                        params.put("connectivity", "online")
                                                        params.put("useNotification", "false")
                                                        RecipeApplication.postServerDevice(params, object : RecipeApplication.CallBackPostServerDevice {
                                                            override fun done(responseCode: Int, response: String) {
                                                                refreshByServer("", "")
                                                            }

                                                            override fun offline(responseCode: Int, response: String) {
                                                                refreshByServer("applianceOn", did)
                                                            }
                                                        })
                                                    }

                                                    override fun offline(responseCode: Int, response: String) {
                                                        refreshByServer("applianceOn", did)
                                                    }
                                                })
                                            }

                                            override fun offline(responseCode: Int, response: String) {
                                                refreshByServer("applianceOn", did)
                                            }
                                        })
                                    }
                                })
                            }

                            override fun offline(responseCode: Int, response: String) {
                                RecipeApplication.putSignOn(object : RecipeApplication.CallBackSignOn {
                                    override fun done(responseCode: Int, response: String) {
                                        RecipeApplication.putServerDevice(did, controls, object: RecipeApplication.CallBackPutServerDevice {
                                            override fun done(responseCode: Int, response: String) {
                                                val intensityControls = JSONArray()
                                                val intensityAction = JSONObject()
                                                intensityAction.put("intensity", contents.getInt("intensity"))
                                                intensityControls.put(intensityAction)
                                                RecipeApplication.putServerDevice(did, intensityControls, object: RecipeApplication.CallBackPutServerDevice {
                                                    override fun done(responseCode: Int, response: String) {
                                                        val params = JSONObject()
                                                        params.put("hid", hid)
                                                        params.put("did", did)
                                                        params.put("address", address)
                                                        params.put("contentsOfDevice", contents)
                                                        params.put("connectivity", "online")
                                                        params.put("useNotification", "false")
                                                        RecipeApplication.postServerDevice(params, object : RecipeApplication.CallBackPostServerDevice {
                                                            override fun done(responseCode: Int, response: String) {
                                                                refreshByServer("", "")
                                                            }

                                                            override fun offline(responseCode: Int, response: String) {
                                                                refreshByServer("applianceOn", did)
                                                            }
                                                        })
                                                    }

                                                    override fun offline(responseCode: Int, response: String) {
                                                        refreshByServer("applianceOn", did)
                                                    }
                                                })
                                            }

                                            override fun offline(responseCode: Int, response: String) {
                                                refreshByServer("applianceOn", did)
                                            }
                                        })
                                    }

                                    override fun offline(responseCode: Int, response: String) {
                                        refreshByServer("applianceOn", did)
                                    }
                                })
                            }
                        })
                    }
                }
                else {
                    showProgress()
                    // Only the did is passed; the hid, address and contents read above are not
                    // used on this path.
                    RecipeApplication.refreshToken(ApplianceOnIr(did))
                    val byCallBacks = {
                        val controls = JSONArray()
                        val action = JSONObject()
                        action.put("power", "on")
                        controls.put(action)
                        RecipeApplication.putServerDevice(did, controls, object: RecipeApplication.CallBackPutServerDevice {
                            override fun done(responseCode: Int, response: String) {
                                refreshByServer("", "")
                            }

                            override fun offline(responseCode: Int, response: String) {
                                RecipeApplication.putSignOn(object : RecipeApplication.CallBackSignOn {
                                    override fun done(responseCode: Int, response: String) {
                                        RecipeApplication.putServerDevice(did, controls, object: RecipeApplication.CallBackPutServerDevice {
                                            override fun done(responseCode: Int, response: String) {
                                                refreshByServer("", "")
                                            }

                                            override fun offline(responseCode: Int, response: String) {
                                                refreshByServer("applianceOn", did)
                                            }
                                        })
                                    }

                                    override fun offline(responseCode: Int, response: String) {
                                        refreshByServer("applianceOn", did)
                                    }
                                })
                            }
                        })
                    }
                }
            }
            else {
                // Unknown did: plain refresh, subject to the busy check in refreshByServer.
                refreshByServer("", "")
            }
        }

        /**
         * Handles the off (or, for blinds, down) button of an appliance row. The task depends on
         * the device's "controls" array, the same count getViewAt uses to draw the buttons. One
         * control means a single power button; two mean separate on and off buttons, or up and
         * down for blinds.
         */
        fun applianceOff(getDid: String) {
            var foundAt = -1
            for (i in 0 until deviceModel.size) {
                if (deviceModel[i].did == getDid) {
                    foundAt = i
                    break
                }
            }
            if (foundAt != -1) {
                val hid = deviceModel[foundAt].hid
                val did = deviceModel[foundAt].did
                val address = deviceModel[foundAt].address
                val type = deviceModel[foundAt].type
                val contents = JSONObject(deviceModel[foundAt].contents)
                // A missing "controls" key counts as an empty array, so such a device matches
                // neither branch below.
                val scenarioControl = when {
                    contents.has("controls") -> contents.getJSONArray("controls")
                    else -> JSONArray()
                }
                // Length 1 goes to ApplianceOffPowerTask(this, did). Length 2 with a type
                // containing "blind" goes to ApplianceCloseTask(this, hid, did, address,
                // contents), and length 2 otherwise to ApplianceOffTask(this, did). Length 0, or 3
                // and above, does nothing: no progress, no task and no refresh.
                if (scenarioControl.length() == 1) {
                    showProgress()
                    // One-control device: the off tap is its power button, and the task gets the
                    // companion and the did.
                    RecipeApplication.refreshToken(ApplianceOffPowerTask(this, did))
                    val byCallBacks = {
                        val controls = JSONArray()
                        val action = JSONObject()
                        action.put("power", "off")
                        controls.put(action)
                        RecipeApplication.putServerDevice(did, controls, object: RecipeApplication.CallBackPutServerDevice {
                            override fun done(responseCode: Int, response: String) {
                                refreshByServer("", "")
                            }

                            override fun offline(responseCode: Int, response: String) {
                                refreshByServer("applianceOff", did)
                            }
                        })
                    }
                }
                else if (scenarioControl.length() == 2) {
                    if (type.contains("blind")) {
                        showProgress()
                        // Blinds get the full identity and parsed contents, like ApplianceOnZb in
                        // applianceOn. The two power paths pass only the companion and the did.
                        RecipeApplication.refreshToken(ApplianceCloseTask(this, hid, did, address, contents))
                        val byCallBacks = {
                            val controls = JSONArray()
                            val action = JSONObject()
                            action.put("action", 1)
                            controls.put(action)
                            RecipeApplication.putServerDevice(did, controls, object: RecipeApplication.CallBackPutServerDevice {
                                override fun done(responseCode: Int, response: String) {
                                    val intensityControls = JSONArray()
                                    val intensityAction = JSONObject()
                                    intensityAction.put("intensity", contents.getInt("intensity"))
                                    intensityControls.put(intensityAction)
                                    RecipeApplication.putServerDevice(did, intensityControls, object: RecipeApplication.CallBackPutServerDevice {
                                        override fun done(responseCode: Int, response: String) {
                                            refreshByServer("", "")
                                        }

                                        override fun offline(responseCode: Int, response: String) {
                                            RecipeApplication.putSignOn(object : RecipeApplication.CallBackSignOn {
                                                override fun done(responseCode: Int, response: String) {
                                                    RecipeApplication.putServerDevice(did, intensityControls, object: RecipeApplication.CallBackPutServerDevice {
                                                        override fun done(responseCode: Int, response: String) {
                                                            val params = JSONObject()
                                                            params.put("hid", hid)
                                                            params.put("did", did)
                                                            params.put("address", address)
                                                            params.put("contentsOfDevice", contents)
                                                            params.put("connectivity", "online")
                                                            params.put("useNotification", "false")
                                                            RecipeApplication.postServerDevice(params, object : RecipeApplication.CallBackPostServerDevice {
                                                                override fun done(responseCode: Int, response: String) {
                                                                    refreshByServer("", "")
                                                                }

                                                                override fun offline(responseCode: Int, response: String) {
                                                                    refreshByServer("applianceOff", did)
                                                                }
                                                            })
                                                        }

                                                        override fun offline(responseCode: Int, response: String) {
                                                            refreshByServer("applianceOff", did)
                                                        }
                                                    })
                                                }

                                                override fun offline(responseCode: Int, response: String) {
                                                    refreshByServer("applianceOff", did)
                                                }
                                            })
                                        }
                                    })
                                }

                                override fun offline(responseCode: Int, response: String) {
                                    RecipeApplication.putSignOn(object : RecipeApplication.CallBackSignOn {
                                        override fun done(responseCode: Int, response: String) {
                                            RecipeApplication.putServerDevice(did, controls, object: RecipeApplication.CallBackPutServerDevice {
                                                override fun done(responseCode: Int, response: String) {
                                                    val intensityControls = JSONArray()
                                                    val intensityAction = JSONObject()
                                                    intensityAction.put("intensity", contents.getInt("intensity"))
                                                    intensityControls.put(intensityAction)
                                                    RecipeApplication.putServerDevice(did, intensityControls, object: RecipeApplication.CallBackPutServerDevice {
                                                        override fun done(responseCode: Int, response: String) {
                                                            val params = JSONObject()
                                                            params.put("hid", hid)
                                                            params.put("did", did)
                                                            params.put("address", address)
                                                            params.put("contentsOfDevice", contents)
                                                            params.put("connectivity", "online")
                                                            params.put("useNotification", "false")
                                                            RecipeApplication.postServerDevice(params, object : RecipeApplication.CallBackPostServerDevice {
                                                                override fun done(responseCode: Int, response: String) {
                                                                    refreshByServer("", "")
                                                                }

                                                                override fun offline(responseCode: Int, response: String) {
                                                                    refreshByServer("applianceOff", did)
                                                                }
                                                            })
                                                        }

                                                        override fun offline(responseCode: Int, response: String) {
                                                            refreshByServer("applianceOff", did)
                                                        }
                                                    })
                                                }

                                                override fun offline(responseCode: Int, response: String) {
                                                    refreshByServer("applianceOff", did)
                                                }
                                            })
                                        }

                                        override fun offline(responseCode: Int, response: String) {
                                            refreshByServer("applianceOff", did)
                                        }
                                    })
                                }
                            })
                        }
                    }
                    else {
                        showProgress()
                        // Two controls and not a blind: ApplianceOffTask gets the companion and
                        // the did.
                        RecipeApplication.refreshToken(ApplianceOffTask(this, did))
                        val byCallBacks = {
                            val controls = JSONArray()
                            val action = JSONObject()
                            action.put("power", "off")
                            controls.put(action)
                            RecipeApplication.putServerDevice(did, controls, object: RecipeApplication.CallBackPutServerDevice {
                                override fun done(responseCode: Int, response: String) {
                                    refreshByServer("", "")
                                }

                                override fun offline(responseCode: Int, response: String) {
                                    RecipeApplication.putSignOn(object : RecipeApplication.CallBackSignOn {
                                        override fun done(responseCode: Int, response: String) {
                                            RecipeApplication.putServerDevice(did, controls, object: RecipeApplication.CallBackPutServerDevice {
                                                override fun done(responseCode: Int, response: String) {
                                                    refreshByServer("", "")
                                                }

                                                override fun offline(responseCode: Int, response: String) {
                                                    refreshByServer("applianceOff", did)
                                                }
                                            })
                                        }

                                        override fun offline(responseCode: Int, response: String) {
                                            refreshByServer("applianceOff", did)
                                        }
                                    })
                                }
                            })
                        }
                    }
                }
            }
            else {
                // Unknown did: plain refresh, subject to the busy check.
                refreshByServer("", "")
            }
        }

        /**
         * Entry point for widget events. Tap events have the form
         * "<package>.appwidget.action.<ACTION>:<id>", exactly as getViewAt builds them in its
         * fill-in intents. "refresh" starts a plain reload. Any other string that matches none of
         * the five actions is ignored once the context has been stored.
         */
        fun callEvent(context: Context, event: String) {
            // Overwrites the shared context on every event, so the last caller's context is the
            // one all later companion calls use, including the task callbacks that reach back into
            // the companion.
            this.context = context
            when (event) {
                "refresh" -> {
                    refreshByServer("", "")
                }
                else -> {
                    // The test uses contains rather than equals because the event carries the id
                    // after the action. No action name is a substring of another, so the order of
                    // these tests does not change which branch runs.
                    if (event.contains("${context.packageName}.appwidget.action.GROUP_ON")) {
                        // Takes the text between the first and second colon:
                        // "com.melratix.recipe.appwidget.action.GROUP_ON:g7" gives "g7". An event
                        // without a colon throws IndexOutOfBoundsException. On the two group
                        // branches the value is a gid even though it is named did.
                        val did = event.split(":")[1]
                        // Every branch, the group ones included, checks deviceModel rather than
                        // lightsGroupModel. With no devices loaded, the tap is passed to
                        // refreshByServer under its action name. A non-empty afterFunction also
                        // gets past the busy check there.
                        if (deviceModel.size <= 0)
                            refreshByServer("groupOn", did)
                        else
                            groupOn(did)
                    }
                    else if (event.contains("${context.packageName}.appwidget.action.GROUP_OFF")) {
                        val did = event.split(":")[1]
                        if (deviceModel.size <= 0)
                            refreshByServer("groupOff", did)
                        else
                            groupOff(did)
                    }
                    else if (event.contains("${context.packageName}.appwidget.action.LIGHT_ON_OFF")) {
                        val did = event.split(":")[1]
                        if (deviceModel.size <= 0)
                            refreshByServer("lightOnOff", did)
                        else
                            lightOnOff(did)
                    }
                    else if (event.contains("${context.packageName}.appwidget.action.APPLIANCE_ON")) {
                        val did = event.split(":")[1]
                        if (deviceModel.size <= 0)
                            refreshByServer("applianceOn", did)
                        else
                            applianceOn(did)
                    }
                    else if (event.contains("${context.packageName}.appwidget.action.APPLIANCE_OFF")) {
                        val did = event.split(":")[1]
                        if (deviceModel.size <= 0)
                            refreshByServer("applianceOff", did)
                        else
                            applianceOff(did)
                    }
                }
            }
        }
    }

    /**
     * The host calls this once for the new factory. It stores appContext in the companion before
     * the first refresh, because refreshByServer reads context immediately.
     */
    override fun onCreate() {
        context = appContext
        refreshByServer("", "")
    }

    /**
     * Nothing to reload here: getCount and getViewAt read the companion lists directly, so rows
     * reflect whatever those lists hold when the host asks.
     */
    override fun onDataSetChanged() {
    }

    /**
     * The companion lists, flag and context are left as they are and remain for the next factory
     * instance.
     */
    override fun onDestroy() {
    }

    /**
     * Rows are all groups followed by all devices, so 3 groups and 5 devices give 8 rows. With no
     * devices the count is 0 even when groups are loaded, so groups alone are never shown.
     */
    override fun getCount(): Int {
        return when {
            deviceModel.size <= 0 -> 0
            else -> deviceModel.size + lightsGroupModel.size
        }
    }

    @SuppressLint("ObsoleteSdkInt", "DiscouragedApi")
    override fun getViewAt(position: Int): RemoteViews? {
        val remoteViews = RemoteViews(context.packageName, R.layout.item_widget_device)
        val sharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        // Same login flag that refreshByServer checks. When it is false, the inflated row is
        // returned with no data and no click targets.
        if (sharedPreferences.getBoolean("login", false)) {
            // Groups come first in the list, devices follow
            var group = false
            @Suppress("NAME_SHADOWING")
            var position = position
            // With 3 groups, positions 0 to 2 stay group indexes, while position 4 becomes device
            // index 4 − 3 = 1.
            if (position >= lightsGroupModel.size) {
                position -= lightsGroupModel.size
            }
            else {
                group = true
            }

            if (group) {
                // getOrNull covers a list that shrank after getCount was read; the row then stays
                // as inflated.
                if (lightsGroupModel.getOrNull(position) != null) {
                    val name = lightsGroupModel[position].name
                    val connectivity = lightsGroupModel[position].connectivity
                    // didList is held as a JSON array string. Wrapping it as {data:...} lets the
                    // lenient org.json tokener parse it, unquoted key included. The cast throws
                    // ClassCastException if didList holds anything but an array. For example,
                    // ["d1","d2"] gives length 2 for the count text below.
                    val deviceIdList = JSONObject(JSONTokener("""{data:${lightsGroupModel[position].didList}}""")).get("data") as JSONArray
                    val addOnOfGroup = lightsGroupModel[position].addOn

                    // Only a group named exactly "all" gets the localized label, and it also gets
                    // its own icon set further down.
                    if (name == "all")
                        remoteViews.setTextViewText(R.id.name, context.getString(R.string.all_lights))
                    else
                        remoteViews.setTextViewText(R.id.name, name)

                    // Groups always use separate on and off buttons with the detail icons. These
                    // backgrounds are set before the connectivity check, which only decides
                    // visibility.
                    remoteViews.setInt(R.id.on, "setBackgroundResource", R.drawable.icon_on_detail)
                    remoteViews.setInt(R.id.off, "setBackgroundResource", R.drawable.icon_off_detail)
                    // Configuration.getLocales exists from API 24 (N); older versions fall back to
                    // the deprecated single locale. Either way only the primary locale's country
                    // matters, and country KR gets the icon_offline_kr badge.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val locales = context.resources.configuration.locales
                        if (locales[0].country == "KR")
                            remoteViews.setInt(R.id.offline, "setBackgroundResource", R.drawable.icon_offline_kr)
                        else
                            remoteViews.setInt(R.id.offline, "setBackgroundResource", R.drawable.icon_offline)
                    }
                    else {
                        val locale = context.resources.configuration.locale
                        if (locale.country == "KR")
                            remoteViews.setInt(R.id.offline, "setBackgroundResource", R.drawable.icon_offline_kr)
                        else
                            remoteViews.setInt(R.id.offline, "setBackgroundResource", R.drawable.icon_offline)
                    }

                    // Only the exact string "online" counts as online. Any other connectivity
                    // value draws the offline form.
                    if (connectivity == "online") {
                        if (name == "all") {
                            // An addOn of exactly "{}" means no add-on and picks the plain icon.
                            // Any other string picks the switch variant, whatever it contains.
                            if (addOnOfGroup == "{}")
                                remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_all_group)
                            else
                                remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_all_group_switch)
                        }
                        else {
                            if (addOnOfGroup == "{}")
                                remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_group)
                            else
                                remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_group_switch)
                        }
                        // Name colour is color5 online and color7 offline, the same pair used for
                        // device rows.
                        remoteViews.setTextColor(R.id.name, ContextCompat.getColor(context, R.color.color5))
                        remoteViews.setViewVisibility(R.id.contentsLayout, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.on, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.off, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.offline, View.GONE)

                        // The "{}" test comes first, so an empty add-on is never parsed. A
                        // non-empty addOn that is not valid JSON throws JSONException here.
                        if (addOnOfGroup != "{}" && JSONObject(addOnOfGroup).has("isZigbeeUpdatable") && JSONObject(addOnOfGroup).getBoolean("isZigbeeUpdatable"))
                            remoteViews.setViewVisibility(R.id.more, View.VISIBLE)
                        else
                            remoteViews.setViewVisibility(R.id.more, View.GONE)
                    }
                    else {
                        if (name == "all") {
                            if (addOnOfGroup == "{}")
                                remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_all_group_offline)
                            else
                                remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_all_group_switch_offline)
                        }
                        else {
                            if (addOnOfGroup == "{}")
                                remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_group_offline)
                            else
                                remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_group_switch_offline)
                        }
                        // Offline groups hide on and off, so a tap cannot fire GROUP_ON or
                        // GROUP_OFF, even though the fill-in intents are still attached below.
                        remoteViews.setTextColor(R.id.name, ContextCompat.getColor(context, R.color.color7))
                        remoteViews.setViewVisibility(R.id.contentsLayout, View.GONE)
                        remoteViews.setViewVisibility(R.id.on, View.GONE)
                        remoteViews.setViewVisibility(R.id.off, View.GONE)
                        remoteViews.setViewVisibility(R.id.offline, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.more, View.GONE)
                    }
                    // count_lights is a format string filled with the number of ids in didList.
                    // The text is set even when contentsLayout is hidden.
                    remoteViews.setTextViewText(R.id.contents, String.format(context.getString(R.string.count_lights), deviceIdList.length()))
                    // Group rows never show the colour swatch.
                    remoteViews.setViewVisibility(R.id.icon2Layout, View.GONE)
                    val turnOn = Bundle().apply {
                        // The event carries the gid, not the row position. callEvent and groupOn
                        // therefore look the group up again by id when the tap arrives.
                        putString("event", "${context.packageName}.appwidget.action.GROUP_ON:${lightsGroupModel[position].gid}")
                    }
                    val onIntent = Intent().apply { putExtras(turnOn) }
                    remoteViews.setOnClickFillInIntent(R.id.on, onIntent)
                    val turnOff = Bundle().apply {
                        putString("event", "${context.packageName}.appwidget.action.GROUP_OFF:${lightsGroupModel[position].gid}")
                    }
                    val offIntent = Intent().apply { putExtras(turnOff) }
                    remoteViews.setOnClickFillInIntent(R.id.off, offIntent)
                }
            }
            else {
                if (deviceModel.getOrNull(position) != null) {
                    val type = deviceModel[position].type
                    // Contents is parsed for every device row, so a string that is not a JSON
                    // object makes the whole row fail with JSONException.
                    val contents = JSONObject(deviceModel[position].contents)
                    val connectivity = deviceModel[position].connectivity
                    val addOnOfDevice = deviceModel[position].addOn

                    remoteViews.setTextViewText(R.id.name, deviceModel[position].name)
                    // Same primary-locale choice of offline badge as for groups.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val locales = context.resources.configuration.locales
                        if (locales[0].country == "KR")
                            remoteViews.setInt(R.id.offline, "setBackgroundResource", R.drawable.icon_offline_kr)
                        else
                            remoteViews.setInt(R.id.offline, "setBackgroundResource", R.drawable.icon_offline)
                    }
                    else {
                        val locale = context.resources.configuration.locale
                        if (locale.country == "KR")
                            remoteViews.setInt(R.id.offline, "setBackgroundResource", R.drawable.icon_offline_kr)
                        else
                            remoteViews.setInt(R.id.offline, "setBackgroundResource", R.drawable.icon_offline)
                    }

                    // Lights are recognised by substring, so "bulb" or "roomlight" anywhere in the
                    // type matches. This branch reads brightness, color, colorType and power from
                    // contents, and throws JSONException if any of them is missing.
                    if (type.contains("bulb") || type.contains("roomlight")) {
                        // brightness is on a 0–255 scale and shown as a rounded percentage. 128
                        // gives 128 / 255 × 100 = 50.2, shown as "50%"; 255 gives "100%".
                        remoteViews.setTextViewText(R.id.contents, String.format("%d%%", ((contents.getInt("brightness").toFloat() / 255 * 100).roundToInt())))

                        // color is a comma-separated list whose meaning depends on colorType.
                        // Entries are read by index below, so a list that is too short throws
                        // IndexOutOfBoundsException.
                        val color = contents.getString("color").split(",")
                        val hsv = FloatArray(3)
                        if (contents.getInt("colorType") == 1) {
                            hsv[0] = 45.0f
                            hsv[1] = 255.0f
                            hsv[2] = 1.0f
                        }
                        else if (contents.getInt("colorType") == 2) {
                            hsv[0] = 45.0f
                            // For colorType 2, hue is fixed at 45° and saturation is the second
                            // number's share of the pair: "300,100" gives 100 / (100 + 300) =
                            // 0.25.
                            hsv[1] = color[1].toFloat() / (color[1].toFloat() + color[0].toFloat())
                            hsv[2] = 1.0f
                        }
                        else if (contents.getInt("colorType") == 3)
                            // colorType 3 holds RGB components, converted to HSV in place. A
                            // colorType other than 1, 2 or 3 leaves all three HSV values at 0,
                            // which HSVToColor turns into black.
                            Color.RGBToHSV(color[0].toInt(), color[1].toInt(), color[2].toInt(), hsv)
                        // The swatch tint is set for every light, but icon2Layout is shown only
                        // for an online light with colorType 2 or 3.
                        remoteViews.setInt(R.id.icon2, "setColorFilter", Color.HSVToColor(hsv))

                        if (connectivity == "online") {
                            // Only "on" counts as on; any other power value draws the off icons.
                            if (contents.getString("power") == "on") {
                                if (type.contains("bulb")) {
                                    if (addOnOfDevice == "{}")
                                        remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_bulb_on)
                                    else
                                        remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_bulb_switch_on)
                                }
                                else if (type.contains("roomlight")) {
                                    if (addOnOfDevice == "{}")
                                        remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_roomlight_on)
                                    else
                                        remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_roomlight_switch_on)
                                }
                                // Lights have one toggle. The on view is hidden, and the off view
                                // shows the current state: icon_on_list while on, icon_off_list
                                // while off. It fires LIGHT_ON_OFF either way.
                                remoteViews.setInt(R.id.off, "setBackgroundResource", R.drawable.icon_on_list)
                            }
                            else {
                                if (type.contains("bulb")) {
                                    if (addOnOfDevice == "{}")
                                        remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_bulb_off)
                                    else
                                        remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_bulb_switch_off)
                                }
                                else if (type.contains("roomlight")) {
                                    if (addOnOfDevice == "{}")
                                        remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_roomlight_off)
                                    else
                                        remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_roomlight_switch_off)
                                }
                                remoteViews.setInt(R.id.off, "setBackgroundResource", R.drawable.icon_off_list)
                            }
                            remoteViews.setTextColor(R.id.name, ContextCompat.getColor(context, R.color.color5))
                            remoteViews.setViewVisibility(R.id.contentsLayout, View.VISIBLE)
                            // Only colorType 2 and 3 show the swatch; colorType 1 keeps it hidden.
                            if (contents.getInt("colorType") == 2 || contents.getInt("colorType") == 3)
                                remoteViews.setViewVisibility(R.id.icon2Layout, View.VISIBLE)
                            else
                                remoteViews.setViewVisibility(R.id.icon2Layout, View.GONE)
                            remoteViews.setViewVisibility(R.id.on, View.GONE)
                            remoteViews.setViewVisibility(R.id.off, View.VISIBLE)
                            remoteViews.setViewVisibility(R.id.offline, View.GONE)

                            // isZigbeeUpdatable in the device's own contents wins. The add-on is
                            // checked only when that key is absent or false, with the same "{}"
                            // guard as for groups.
                            if (contents.has("isZigbeeUpdatable") && contents.getBoolean("isZigbeeUpdatable"))
                                remoteViews.setViewVisibility(R.id.more, View.VISIBLE)
                            else {
                                if (addOnOfDevice != "{}" && JSONObject(addOnOfDevice).has("isZigbeeUpdatable") && JSONObject(addOnOfDevice).getBoolean("isZigbeeUpdatable"))
                                    remoteViews.setViewVisibility(R.id.more, View.VISIBLE)
                                else
                                    remoteViews.setViewVisibility(R.id.more, View.GONE)
                            }

                        }
                        else {
                            // Offline lights hide all controls, the swatch and the update marker.
                            // The icon still follows bulb or roomlight and whether an add-on is
                            // present.
                            if (type.contains("bulb")) {
                                if (addOnOfDevice == "{}")
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_bulb_offline)
                                else
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_bulb_switch_offline)
                            }
                            else if (type.contains("roomlight")) {
                                if (addOnOfDevice == "{}")
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_roomlight_offline)
                                else
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_roomlight_switch_offline)
                            }
                            remoteViews.setTextColor(R.id.name, ContextCompat.getColor(context, R.color.color7))
                            remoteViews.setViewVisibility(R.id.contentsLayout, View.GONE)
                            remoteViews.setViewVisibility(R.id.icon2Layout, View.GONE)
                            remoteViews.setViewVisibility(R.id.on, View.GONE)
                            remoteViews.setViewVisibility(R.id.off, View.GONE)
                            remoteViews.setViewVisibility(R.id.offline, View.VISIBLE)
                            remoteViews.setViewVisibility(R.id.more, View.GONE)
                        }

                        // The event is attached to the off view even when that view is hidden. The
                        // did lets lightOnOff find the device again.
                        val turnOff = Bundle().apply {
                            putString("event", "${context.packageName}.appwidget.action.LIGHT_ON_OFF:${deviceModel[position].did}")
                        }
                        val offIntent = Intent().apply { putExtras(turnOff) }
                        remoteViews.setOnClickFillInIntent(R.id.off, offIntent)
                    }
                    else {
                        // Same fallback as in applianceOff, and the counts mean the same thing: 1
                        // gives a single power button on the off view, 2 gives separate on and off
                        // views.
                        val controls = when {
                            contents.has("controls") -> contents.getJSONArray("controls")
                            else -> JSONArray()
                        }

                        if (connectivity == "online") {
                            remoteViews.setTextColor(R.id.name, ContextCompat.getColor(context, R.color.color5))
                            // The single button sits on the off view, so a tap fires
                            // APPLIANCE_OFF, which applianceOff sends to ApplianceOffPowerTask for
                            // this count.
                            if (controls.length() == 1) {
                                remoteViews.setInt(R.id.off, "setBackgroundResource", R.drawable.icon_power_list)

                                remoteViews.setViewVisibility(R.id.on, View.GONE)
                                remoteViews.setViewVisibility(R.id.off, View.VISIBLE)
                            }
                            else if (controls.length() == 2) {
                                // Blinds show up and down arrows on the same two views. The on
                                // view still fires APPLIANCE_ON and the off view APPLIANCE_OFF.
                                if (type.contains("blind")) {
                                    remoteViews.setInt(R.id.on, "setBackgroundResource", R.drawable.icon_up_detail)
                                    remoteViews.setInt(R.id.off, "setBackgroundResource", R.drawable.icon_down_detail)
                                }
                                else {
                                    remoteViews.setInt(R.id.on, "setBackgroundResource", R.drawable.icon_on_detail)
                                    remoteViews.setInt(R.id.off, "setBackgroundResource", R.drawable.icon_off_detail)
                                }

                                remoteViews.setViewVisibility(R.id.on, View.VISIBLE)
                                remoteViews.setViewVisibility(R.id.off, View.VISIBLE)
                            }
                            // Any other controls count leaves the on and off views as inflated,
                            // while the offline badge is still hidden.
                            remoteViews.setViewVisibility(R.id.offline, View.GONE)
                        }
                        else {
                            remoteViews.setTextColor(R.id.name, ContextCompat.getColor(context, R.color.color7))
                            remoteViews.setViewVisibility(R.id.on, View.GONE)
                            remoteViews.setViewVisibility(R.id.off, View.GONE)
                            remoteViews.setViewVisibility(R.id.offline, View.VISIBLE)
                        }
                        // Appliances never show the swatch or the update marker, whatever their
                        // contents hold.
                        remoteViews.setViewVisibility(R.id.icon2Layout, View.GONE)
                        remoteViews.setViewVisibility(R.id.more, View.GONE)

                        // Type tests run in this order and the first substring match wins. Order
                        // matters: "vacuum" contains "ac", so a vacuum type must be tested before
                        // "ac" or it would get the air-conditioner icon and temperature text.
                        if (type.contains("humid")) {
                            if (connectivity == "online") {
                                if (addOnOfDevice == "{}")
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_humid)
                                else
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_humid_plug)
                            }
                            else {
                                if (addOnOfDevice == "{}")
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_humid_offline)
                                else
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_humid_plug_offline)
                            }
                            remoteViews.setViewVisibility(R.id.contentsLayout, View.GONE)
                        }
                        else if (type.contains("airpurifier")) {
                            if (connectivity == "online") {
                                if (addOnOfDevice == "{}")
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_airpurifier)
                                else
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_airpurifier_plug)
                            }
                            else {
                                if (addOnOfDevice == "{}")
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_airpurifier_offline)
                                else
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_airpurifier_plug_offline)
                            }
                            remoteViews.setViewVisibility(R.id.contentsLayout, View.GONE)
                        }
                        else if (type.contains("vacuum")) {
                            if (connectivity == "online") {
                                if (addOnOfDevice == "{}")
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_vacuum)
                                else
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_vacuum_plug)
                            }
                            else {
                                if (addOnOfDevice == "{}")
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_vacuum_offline)
                                else
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_vacuum_plug_offline)
                            }
                            remoteViews.setViewVisibility(R.id.contentsLayout, View.GONE)
                        }
                        else if (type.contains("blind")) {
                            // Blinds have one online and one offline icon, with no add-on variant.
                            if (connectivity == "online")
                                remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_blind)
                            else
                                remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_blind_offline)
                            remoteViews.setViewVisibility(R.id.contentsLayout, View.GONE)
                        }
                        else if (type.contains("fan")) {
                            if (connectivity == "online") {
                                if (addOnOfDevice == "{}")
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_fan)
                                else
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_fan_plug)
                            }
                            else {
                                if (addOnOfDevice == "{}")
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_fan_offline)
                                else
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_fan_plug_offline)
                            }
                            remoteViews.setViewVisibility(R.id.contentsLayout, View.GONE)
                        }
                        else if (type.contains("settopbox")) {
                            if (connectivity == "online") {
                                if (addOnOfDevice == "{}")
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_settopbox)
                                else
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_settopbox_plug)
                            }
                            else {
                                if (addOnOfDevice == "{}")
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_settopbox_offline)
                                else
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_settopbox_plug_offline)
                            }
                            remoteViews.setViewVisibility(R.id.contentsLayout, View.GONE)
                        }
                        else if (type.contains("ac")) {
                            if (connectivity == "online") {
                                if (addOnOfDevice == "{}")
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_ac)
                                else
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_ac_plug)

                                // Temperature is read as an int and shown after the
                                // wanted_temperature label: 24 gives "<label> 24°C". Without the
                                // key, the contents line is hidden.
                                if (contents.has("temperature")) {
                                    remoteViews.setTextViewText(R.id.contents, "${context.getString(R.string.wanted_temperature)} ${contents.getInt("temperature")}°C")

                                    remoteViews.setViewVisibility(R.id.contentsLayout, View.VISIBLE)
                                }
                                else {
                                    remoteViews.setViewVisibility(R.id.contentsLayout, View.GONE)
                                }
                            }
                            else {
                                if (addOnOfDevice == "{}")
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_ac_offline)
                                else
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_ac_plug_offline)
                                remoteViews.setViewVisibility(R.id.contentsLayout, View.GONE)
                            }
                        }
                        else if (type.contains("projector")) {
                            if (connectivity == "online") {
                                if (addOnOfDevice == "{}")
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_projector)
                                else
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_projector_plug)
                            }
                            else {
                                if (addOnOfDevice == "{}")
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_projector_offline)
                                else
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_projector_plug_offline)
                            }
                            remoteViews.setViewVisibility(R.id.contentsLayout, View.GONE)
                        }
                        else if (type.contains("tv")) {
                            if (connectivity == "online") {
                                if (addOnOfDevice == "{}")
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_tv)
                                else
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_tv_plug)
                            }
                            else {
                                if (addOnOfDevice == "{}")
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_tv_offline)
                                else
                                    remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_tv_plug_offline)
                            }
                            remoteViews.setViewVisibility(R.id.contentsLayout, View.GONE)
                        }
                        else {
                            // Unmatched types get the same icon online and offline. The name
                            // colour and button visibility still follow connectivity from above.
                            remoteViews.setInt(R.id.icon, "setBackgroundResource", R.drawable.icon_unknown)
                            remoteViews.setViewVisibility(R.id.contentsLayout, View.GONE)
                        }

                        val turnOn = Bundle().apply {
                            // APPLIANCE_ON goes on the on view and APPLIANCE_OFF on the off view,
                            // each with the did, whichever of the two is visible.
                            putString("event", "${context.packageName}.appwidget.action.APPLIANCE_ON:${deviceModel[position].did}")
                        }
                        val onIntent = Intent().apply { putExtras(turnOn) }
                        remoteViews.setOnClickFillInIntent(R.id.on, onIntent)

                        val turnOff = Bundle().apply {
                            putString("event", "${context.packageName}.appwidget.action.APPLIANCE_OFF:${deviceModel[position].did}")
                        }
                        val offIntent = Intent().apply { putExtras(turnOff) }
                        remoteViews.setOnClickFillInIntent(R.id.off, offIntent)
                    }
                }
            }
        }
        // The shadowed position ended with its block, so this compares the original argument with
        // getCount(). Suppose the device list was cleared and getCount dropped to 0: every
        // position is then past the count and gets getLoadingView(), which is null.
        return when {
            position >= count -> loadingView
            else -> remoteViews
        }
    }

    /**
     * Returning null asks the host for its default loading view.
     */
    override fun getLoadingView(): RemoteViews? {
        return null
    }

    /**
     * Every row, group or device, uses the one item_widget_device layout.
     */
    override fun getViewTypeCount(): Int {
        return 1
    }

    /**
     * The id is the row position, so it follows positions and not items. If a reload inserts a
     * group, each later row's id then points at a different item.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Paired with getItemId, which returns row positions as ids.
     */
    override fun hasStableIds(): Boolean {
        return true
    }
}
