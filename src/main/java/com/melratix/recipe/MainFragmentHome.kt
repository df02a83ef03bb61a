/*
 * Shows the home screen: a list of lights groups and a list of devices for one hub, drawn from the
 * local SQLite database and refreshed from a web service. refreshByDatabase reads the account,
 * hub, group and device rows into the three model lists, then refreshUI rebuilds both lists as
 * inflated rows whose icons, opacity and badges follow each row's connectivity, type and JSON
 * fields. refreshByServer puts up a blocking progress dialog, refreshes the token and queues a
 * device request that MainFragmentHomeDeviceResponseListener answers. The group and two-button
 * appliance commands here all end by calling refreshByServer again. The database is opened in
 * onCreateView and closed in onDestroyView, and dialogs are inner classes built lazily and tracked
 * through lateinit checks so they can be closed together.
 */
package com.melratix.recipe

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customListener.OnSingleClickListener
import com.melratix.recipe.customView.TopFadeEdgeScrollView
import com.melratix.recipe.manager.SQLiteManager
import com.melratix.recipe.model.DeviceModel
import com.melratix.recipe.model.HubModel
import com.melratix.recipe.model.LightsGroupModel

import android.database.SQLException
import java.util.regex.Pattern

import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject
import android.app.NotificationManager
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.firebase.messaging.FirebaseMessaging
import com.melratix.recipe.widget.WidgetRemoteViewsFactory

/**
 * Holds the loaded models, the database handle and the dialogs that the listener classes reach
 * through public fields and the home and outer getters. The host must be a MainActivity, because
 * onCreateView casts its activity to that type. Every method that reads sqLiteDatabase or calls
 * requireView assumes onCreateView has already run and the view has not yet been destroyed.
 */
class MainFragmentHome : Fragment() {
    /**
     * Assigned in onCreateView from the host activity; used as the context for inflating rows,
     * reading strings and drawables, building dialogs and showing toasts.
     */
    lateinit var mainActivity : MainActivity
    private lateinit var layout: View

    /**
     * Device filter used by refreshUI: 0 shows every device, 1 only types containing bulb or
     * roomlight, 2 only types containing appliance. Set by the three tab buttons in onCreateView.
     */
    private var selectDeviceTab = 0

    /**
     * The lateinit dialogs are created on first use, and every use here is guarded by an
     * isInitialized check, since reading one before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var addDialog: AddDialog
    lateinit var addGroupDialog: AddGroupDialog
    lateinit var twoButtonApplianceDialog : TwoButtonApplianceDialog
    /**
     * Nullable rather than lateinit, so code that uses it tests for null instead of calling
     * isInitialized.
     */
    var oneButtonDialog: OneButtonDialog? = null
    lateinit var systemUpdateDialog : SystemUpdateDialog
    lateinit var firmwareUpdateDialog : FirmwareUpdateDialog
    /**
     * A single blocking progress dialog shared by every server call; showInfinityProgress builds
     * it once and never shows it twice, so overlapping refreshes do not stack dialogs.
     */
    lateinit var progressDialog : ProgressDialog
    lateinit var agreeDRDialog : AgreeDRDialog
    // The helpers in their own files ask through these whether a dialog was made yet.
    val addGroupDialogMade get() = this::addGroupDialog.isInitialized
    val systemUpdateDialogMade get() = this::systemUpdateDialog.isInitialized
    val firmwareUpdateDialogMade get() = this::firmwareUpdateDialog.isInitialized
    val agreeDRDialogMade get() = this::agreeDRDialog.isInitialized
    // The refresh chain's helpers reach the fragment as callback.home and outer.outer.outer.outer.
    val home get() = this
    val outer get() = this

    private lateinit var sqLiteManager : SQLiteManager
    /**
     * Opened writable in onCreateView and closed in onDestroyView; refreshByDatabase reads through
     * it and the error path of refreshByServerAction deletes rows through it.
     */
    lateinit var sqLiteDatabase: SQLiteDatabase

    lateinit var inputMethodManager: InputMethodManager


    /**
     * Every row of the hub query formatted with mainHdx, in cursor order; refreshUI treats an
     * empty list as having no hub at all and shows the link overlay.
     */
    val hubModel : MutableList<HubModel> = mutableListOf()
    /**
     * Key of the hub whose groups and devices are loaded. It is reset to 0 before each load and
     * then taken from the matching account row, so it stays 0 when no account row matches.
     */
    var mainHdx : Int = 0
    /**
     * lightsGroupModel and deviceModel are filled only for the hub row whose hdx equals mainHdx;
     * refreshUI draws them, and the group power listeners look groups up in lightsGroupModel by
     * position.
     */
    val lightsGroupModel : MutableList<LightsGroupModel> = mutableListOf()
    val deviceModel : MutableList<DeviceModel> = mutableListOf()

    /**
     * Parsed from the account row's hdxList column during refreshByDatabase; the loading code in
     * this class only writes it.
     */
    var hdxList = JSONArray()

    /**
     * hubId, productId and gatewayId keep these defaults unless assigned from outside; this class
     * only reads them to pass as extras when the edit-list screens open.
     */
    var hubId = ""
    var productId = -1
    var gatewayId = -1
    /**
     * Set from the connectivity of a device whose type contains hub; left at its previous value
     * when no such device is loaded.
     */
    var hubConnected = false

    // Loads the current account's hubs, lights groups and devices from the local database.
    fun refreshByDatabase() {
        // The value stored under key id in the app's private preferences picks which account row
        // is the current one.
        val sharedPreferences = mainActivity.getSharedPreferences(mainActivity.packageName, Context.MODE_PRIVATE)
        mainHdx = 0
        try{
            // Scans every account row; the last row whose id equals the stored id wins, so with no
            // match mainHdx stays 0 and hdxList keeps its old value. use closes the cursor even if
            // parsing throws.
            sqLiteDatabase.rawQuery(mainActivity.getString(R.string.query_select_account), null).use {
                while (it.moveToNext()) {
                    if (sharedPreferences.getString("id", "") == it.getString(it.getColumnIndex("id"))) {
                        mainHdx = it.getInt(it.getColumnIndex("mainHdx"))
                        // The column holds a bare JSON array, so it is wrapped as the value of a
                        // data key to parse it with JSONObject: a stored [3,5] becomes
                        // {data:[3,5]} and yields a two-element JSONArray. Malformed text raises
                        // JSONException, which the SQLException handler below does not catch.
                        hdxList = JSONObject("{data:" + it.getString(it.getColumnIndex("hdxList")) + "}")["data"] as JSONArray
                    }
                }
            }
            // The hub query text comes from a string resource and takes mainHdx through
            // String.format; the loop below loads child rows only for the hub row whose hdx equals
            // mainHdx.
            val queryResultSet = sqLiteDatabase.rawQuery(String.format(mainActivity.getString(R.string.query_select_hub_by_hdx), mainHdx), null)
            // hubModel is rebuilt from scratch on every load, while the group and device lists are
            // cleared only when a matching hub row is reached, so without one they keep what the
            // previous load put there.
            hubModel.clear()
            queryResultSet.use {
                while (it.moveToNext()) {
                    val hdx = it.getInt(it.getColumnIndex("hdx"))
                    val hid = it.getString(it.getColumnIndex("hid"))
                    val productId = it.getInt(it.getColumnIndex("productId"))
                    val gatewayId = it.getInt(it.getColumnIndex("gatewayId"))
                    // Boolean columns are stored as integers; any value above zero reads as true.
                    val editable = it.getInt(it.getColumnIndex("editable")) > 0
                    hubModel.add(HubModel(hdx, hid, productId, gatewayId, editable))

                    if (mainHdx == hdx) {
                        // Groups and devices are queried per hub with the same hdx substitution;
                        // each use block closes its own cursor, and clearing the list first keeps
                        // repeated loads from appending the same rows twice.
                        sqLiteDatabase.rawQuery(String.format(mainActivity.getString(R.string.query_select_lights_group_by_hdx), hdx), null).use { groupCursor ->
                            lightsGroupModel.clear()
                            while (groupCursor.moveToNext()) {
                                val gdx = groupCursor.getInt(groupCursor.getColumnIndex("gdx"))
                                val gid = groupCursor.getString(groupCursor.getColumnIndex("gid"))
                                val address = groupCursor.getString(groupCursor.getColumnIndex("address"))
                                val name = groupCursor.getString(groupCursor.getColumnIndex("name"))
                                val didList = groupCursor.getString(groupCursor.getColumnIndex("didList"))
                                val contents = groupCursor.getString(groupCursor.getColumnIndex("contents"))
                                val connectivity = groupCursor.getString(groupCursor.getColumnIndex("connectivity"))
                                val sequence = groupCursor.getInt(groupCursor.getColumnIndex("sequence"))
                                val addOn = groupCursor.getString(groupCursor.getColumnIndex("addOn"))
                                // A value of 0 marks a group that refreshUI draws with the
                                // all-group layout and opens with all set to true.
                                val deletable = groupCursor.getInt(groupCursor.getColumnIndex("deletable")) > 0
                                lightsGroupModel.add(LightsGroupModel(gdx, hdx, gid, address, name, didList, contents, connectivity, sequence, addOn, deletable))
                            }
                        }
                        sqLiteDatabase.rawQuery(String.format(mainActivity.getString(R.string.query_select_device_by_hdx), hdx), null).use { deviceCursor ->
                            deviceModel.clear()
                            while (deviceCursor.moveToNext()) {
                                val type = deviceCursor.getString(deviceCursor.getColumnIndex("type"))
                                val connectivity = deviceCursor.getString(deviceCursor.getColumnIndex("connectivity"))
                                // A device whose type contains hub sets hubConnected, which is
                                // true only when its connectivity is exactly online; with several
                                // such rows the last one read wins.
                                if (type.contains("hub")) {
                                    hubConnected = connectivity == "online"
                                }

                                val ddx = deviceCursor.getInt(deviceCursor.getColumnIndex("ddx"))
                                val hid = deviceCursor.getString(deviceCursor.getColumnIndex("hid"))
                                val did = deviceCursor.getString(deviceCursor.getColumnIndex("did"))
                                val address = deviceCursor.getString(deviceCursor.getColumnIndex("address"))
                                val name = deviceCursor.getString(deviceCursor.getColumnIndex("name"))
                                val contents = deviceCursor.getString(deviceCursor.getColumnIndex("contents"))
                                val sequence = deviceCursor.getInt(deviceCursor.getColumnIndex("sequence"))
                                val addOn = deviceCursor.getString(deviceCursor.getColumnIndex("addOn"))
                                deviceModel.add(DeviceModel(ddx, hdx, hid, did, address, type, name, contents, connectivity, sequence, addOn))
                            }
                        }
                    }
                }
            }
        }catch (e: SQLException) {
            // A database error only prints a stack trace; the lists keep whatever was filled
            // before the failure, and refreshUI still runs below.
            e.printStackTrace()
        }

        // refreshUI runs after every load, failed or not, and calls requireView, which throws
        // IllegalStateException when the fragment has no view; so this method cannot run before
        // onCreateView or after onDestroyView.
        refreshUI()
    }

    // Rebuilds the lights group and device lists from the loaded models.
    private fun refreshUI() {

        // Clear the lights group list
        requireView().findViewById<LinearLayout>(R.id.lightsGroupListCon).removeAllViews()

        // Add a row for each lights group
        for (i in 0 until lightsGroupModel.size) {
            if (lightsGroupModel.getOrNull(i) != null) {
                // didList is stored as a bare JSON array and wrapped the same way as hdxList to
                // parse it; its length becomes the light count, so a stored list with two ids
                // shows a count of 2.
                val didList = JSONObject("{data:" + lightsGroupModel[i].didList + "}")["data"] as JSONArray
                val connectivity = lightsGroupModel[i].connectivity
                val addOn = lightsGroupModel[i].addOn

                // A group that is not deletable is drawn with the all-group layout; the same flag
                // is sent as the all extra when the row is opened.
                val view = View.inflate(mainActivity, if (!lightsGroupModel[i].deletable) R.layout.item_lights_group_all else R.layout.item_lights_group, null)
                // Only connectivity exactly equal to online gives full opacity, enabled on and off
                // buttons and the live switch icon; any other value dims the texts to 0.33,
                // disables both buttons, shows the offline switch icon and hides the update badge.
                if (connectivity == "online") {
                    view.findViewById<TextView>(R.id.lightsGroupText).alpha = 1f
                    view.findViewById<TextView>(R.id.lightsGroupCountText).alpha = 1f
                    view.findViewById<TextView>(R.id.lightsGroupOnText).alpha = 1f
                    view.findViewById<TextView>(R.id.lightsGroupOffText).alpha = 1f
                    view.findViewById<FrameLayout>(R.id.lightsGroupOn).isEnabled = true
                    view.findViewById<FrameLayout>(R.id.lightsGroupOff).isEnabled = true
                    view.findViewById<ImageView>(R.id.switchIcon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_switch)
                    // An addOn of exactly {} means the group has no add-on; any other text is
                    // parsed as JSON, and the update badge shows only when it holds
                    // isZigbeeUpdatable set to true.
                    if (addOn != "{}") {
                        val addOnObj = JSONObject(addOn)
                        if (addOnObj.has("isZigbeeUpdatable") && addOnObj.getBoolean("isZigbeeUpdatable")) {
                            view.findViewById<ImageView>(R.id.updatable).visibility = View.VISIBLE
                        } else {
                            view.findViewById<ImageView>(R.id.updatable).visibility = View.INVISIBLE
                        }
                    } else {
                        view.findViewById<ImageView>(R.id.updatable).visibility = View.INVISIBLE
                    }
                } else {
                    view.findViewById<TextView>(R.id.lightsGroupText).alpha = 0.33f
                    view.findViewById<TextView>(R.id.lightsGroupCountText).alpha = 0.33f
                    view.findViewById<TextView>(R.id.lightsGroupOnText).alpha = 0.33f
                    view.findViewById<TextView>(R.id.lightsGroupOffText).alpha = 0.33f
                    view.findViewById<FrameLayout>(R.id.lightsGroupOn).isEnabled = false
                    view.findViewById<FrameLayout>(R.id.lightsGroupOff).isEnabled = false
                    view.findViewById<ImageView>(R.id.switchIcon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_switch_offline)
                    view.findViewById<ImageView>(R.id.updatable).visibility = View.INVISIBLE
                }

                // The row's index i is captured, and the group's fields are read from
                // lightsGroupModel when the click happens, so the values sent are those of the
                // list loaded at that moment.
                view.setOnClickListener(object : OnSingleClickListener() {
                    override fun onSingleClick(v: View?) {
                        val intent = Intent(mainActivity, LightsGroupDetailActivity::class.java)
                        // The extras name the hub, the group, its gid and display name, and
                        // whether it is the all group; a detail screen that finishes with result
                        // code 111 or 222 sets a scroll flag in onActivityResult.
                        intent.putExtra("hdx", lightsGroupModel[i].hdx)
                        intent.putExtra("gdx", lightsGroupModel[i].gdx)
                        intent.putExtra("all", !lightsGroupModel[i].deletable)
                        intent.putExtra("gid", lightsGroupModel[i].gid)
                        intent.putExtra("groupName", lightsGroupModel[i].name)
                        startActivityForResult(intent, 0)
                    }
                })

                // count_lights is a format resource filled with the number of entries in didList.
                view.findViewById<TextView>(R.id.lightsGroupCountText).text = String.format(mainActivity.getString(R.string.count_lights), didList.length())
                // The switch icon is shown only for groups that have an add-on, whether they are
                // online or not.
                if (addOn == "{}") {
                    view.findViewById<ImageView>(R.id.switchIcon).visibility = View.INVISIBLE
                } else {
                    view.findViewById<ImageView>(R.id.switchIcon).visibility = View.VISIBLE
                }

                // A group whose stored name is literally all is shown under the localized
                // all-lights string instead of that name.
                if (lightsGroupModel[i].name == "all") {
                    view.findViewById<TextView>(R.id.lightsGroupText).text = mainActivity.getString(R.string.all_lights)
                } else {
                    view.findViewById<TextView>(R.id.lightsGroupText).text = lightsGroupModel[i].name
                }

                // Each power listener stores only the row index and looks the gid up in
                // lightsGroupModel when it builds its request after the token refresh.
                view.findViewById<FrameLayout>(R.id.lightsGroupOn).setOnClickListener(PowerOnClickListener(i))

                view.findViewById<FrameLayout>(R.id.lightsGroupOff).setOnClickListener(PowerOffClickListener(i))

                // Rows are appended in model order, so the on-screen order follows the order of
                // the group query's cursor.
                requireView().findViewById<LinearLayout>(R.id.lightsGroupListCon).addView(view)
            }
        }

        // Clear the device list
        requireView().findViewById<LinearLayout>(R.id.deviceListCon).removeAllViews()

        // Add a row for each device
        for (i in 0 until deviceModel.size) {
            // Each device row is built in full, listeners included, even when the tab filter at
            // the end leaves it out of the list.
            if (deviceModel.getOrNull(i) != null) {
                val hdx = deviceModel[i].hdx
                val ddx = deviceModel[i].ddx
                val hid = deviceModel[i].hid
                val did = deviceModel[i].did
                val address = deviceModel[i].address
                val type = deviceModel[i].type
                // contents must be valid JSON, since it drives brightness, color, power and
                // temperature; a parse error here throws out of refreshUI and stops the remaining
                // rows from being drawn.
                val contents = JSONObject(deviceModel[i].contents)
                val connectivity = deviceModel[i].connectivity
                val addOn = deviceModel[i].addOn
                val view = View.inflate(mainActivity, R.layout.item_device, null)
                view.findViewById<TextView>(R.id.name).text = deviceModel[i].name

                // The offline badge has a separate drawable when the first configured locale's
                // country is KR; below API 24 the single deprecated locale field is read instead
                // of the locale list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (resources.configuration.locales[0].country == "KR") {
                        view.findViewById<ImageView>(R.id.offline).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_offline_kr)
                    } else {
                        view.findViewById<ImageView>(R.id.offline).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_offline)
                    }
                } else {
                    if (resources.configuration.locale.country == "KR") {
                        view.findViewById<ImageView>(R.id.offline).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_offline_kr)
                    } else {
                        view.findViewById<ImageView>(R.id.offline).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_offline)
                    }
                }

                // Lights are matched by substring, so any type containing bulb or roomlight takes
                // this branch, and every other type is treated as an appliance below.
                if (type.contains("bulb") || type.contains("roomlight")) {
                    // Brightness is stored on a 0 to 255 scale and shown as a rounded percentage:
                    // 128 gives 128 / 255 * 100 = 50.196, which rounds to 50 and is shown as 50%.
                    // getInt throws when the key is missing.
                    var brightness = contents.getInt("brightness").toFloat() / 255 * 100
                    brightness = brightness.roundToInt().toFloat()
                    val brightnessStr = String.format("%d%%", brightness.toInt())
                    view.findViewById<TextView>(R.id.subtitle).text = brightnessStr
                    // color is a comma-separated list; colorType 2 reads its first two parts and
                    // colorType 3 its first three, so a shorter list throws on indexing in those
                    // cases.
                    val color = contents.getString("color").split(",")
                    val hsv = FloatArray(3)
                    // colorType decides how the swatch color is built; any value other than 1, 2
                    // or 3 leaves hsv at zeros, which HSVToColor turns into black.
                    when {
                        contents.getInt("colorType") == 1 -> {
                            hsv[0] = 45F
                            hsv[1] = 255F
                            hsv[2] = 1F
                        }
                        // colorType 2 keeps hue 45 and value 1 and derives saturation from the
                        // first two parts as second / (first + second): a color of 100,300 gives
                        // 300 / 400 = 0.75.
                        contents.getInt("colorType") == 2 -> {
                            hsv[0] = 45F
                            hsv[1] = color[1].toFloat() / (color[1].toFloat() + color[0].toFloat())
                            hsv[2] = 1F
                        }
                        // colorType 3 treats the three parts as red, green and blue and converts
                        // them into hsv in place.
                        contents.getInt("colorType") == 3 -> {
                            Color.RGBToHSV(color[0].toInt(), color[1].toInt(), color[2].toInt(), hsv)
                        }
                    }
                    // SRC_IN paints the computed color only where the color image itself has
                    // pixels, so the swatch keeps its shape.
                    view.findViewById<ImageView>(R.id.color).setColorFilter(Color.HSVToColor(hsv), PorterDuff.Mode.SRC_IN)
                    // For lights, connectivity exactly online shows the live icon, power toggle,
                    // subtitle and swatch; the icon depends on power, on bulb versus roomlight,
                    // and on whether addOn differs from {}. A type containing both words is drawn
                    // as a bulb.
                    if (connectivity == "online") {
                        if (contents.getString("power") == "on") {
                            if (type.contains("bulb")) {
                                if (addOn == "{}") {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_bulb_on)
                                } else {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_bulb_switch_on)
                                }
                            } else if (type.contains("roomlight")) {
                                if (addOn == "{}") {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_roomlight_on)
                                } else {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_roomlight_switch_on)
                                }
                            }
                            view.findViewById<ImageView>(R.id.onOff).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_on_list)
                        } else {
                            if (type.contains("bulb")) {
                                if (addOn == "{}") {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_bulb_off)
                                } else {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_bulb_switch_off)
                                }
                            } else if (type.contains("roomlight")) {
                                if (addOn == "{}") {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_roomlight_off)
                                } else {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_roomlight_switch_off)
                                }
                            }
                            view.findViewById<ImageView>(R.id.onOff).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_off_list)
                        }
                        view.findViewById<TextView>(R.id.name).setTextColor(ContextCompat.getColor(mainActivity, R.color.color5))
                        view.findViewById<LinearLayout>(R.id.subtitleCon).visibility = View.VISIBLE
                        // The swatch appears only for colorType 2 or 3; colorType 1 hides it even
                        // though its color filter was set above.
                        if (contents.getInt("colorType") == 2 || contents.getInt("colorType") == 3) {
                            view.findViewById<FrameLayout>(R.id.colorCon).visibility = View.VISIBLE
                        } else {
                            view.findViewById<FrameLayout>(R.id.colorCon).visibility = View.GONE
                        }
                        view.findViewById<ImageView>(R.id.onOff).visibility = View.VISIBLE
                        view.findViewById<ImageView>(R.id.offline).visibility = View.GONE
                        // The update badge checks contents first and falls back to the add-on
                        // JSON; either one holding isZigbeeUpdatable set to true shows the badge.
                        if (contents.has("isZigbeeUpdatable") && contents.getBoolean("isZigbeeUpdatable")) {
                            view.findViewById<ImageView>(R.id.updatable).visibility = View.VISIBLE
                        } else if (addOn != "{}") {
                            val addOnObj = JSONObject(addOn)
                            if (addOnObj.has("isZigbeeUpdatable") && addOnObj.getBoolean("isZigbeeUpdatable")) {
                                view.findViewById<ImageView>(R.id.updatable).visibility = View.VISIBLE
                            } else {
                                view.findViewById<ImageView>(R.id.updatable).visibility = View.GONE
                            }
                        } else {
                            view.findViewById<ImageView>(R.id.updatable).visibility = View.GONE
                        }
                    } else {
                        // Offline lights get the offline icon for their kind, grey name text, and
                        // hidden subtitle, swatch, toggle and update badge, with the offline badge
                        // chosen above made visible.
                        if (type.contains("bulb")) {
                            if (addOn == "{}") {
                                view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_bulb_offline)
                            } else {
                                view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_bulb_switch_offline)
                            }
                        } else if (type.contains("roomlight")) {
                            if (addOn == "{}") {
                                view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_roomlight_offline)
                            } else {
                                view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_roomlight_switch_offline)
                            }
                        }
                        view.findViewById<TextView>(R.id.name).setTextColor(ContextCompat.getColor(mainActivity, R.color.color7))
                        view.findViewById<LinearLayout>(R.id.subtitleCon).visibility = View.GONE
                        view.findViewById<FrameLayout>(R.id.colorCon).visibility = View.GONE
                        view.findViewById<ImageView>(R.id.onOff).visibility = View.GONE
                        view.findViewById<ImageView>(R.id.offline).visibility = View.VISIBLE
                        view.findViewById<ImageView>(R.id.updatable).visibility = View.GONE
                    }
                    // The toggle's background may be null, hence the safe call; its alpha is set
                    // back to fully opaque on every rebuild.
                    view.findViewById<ImageView>(R.id.onOff).background?.alpha = 255
                    // DeviceToggleListener receives the fragment itself plus this row's
                    // identifiers and parsed contents, so it can reach the fields and dialogs
                    // declared in this class.
                    view.findViewById<ImageView>(R.id.onOff).setOnClickListener(DeviceToggleListener(this, hid, type, did, contents, address, hdx, ddx))
                } else {
                    // An appliance without a controls array gets an empty one, so the click
                    // listener always receives a JSONArray.
                    val controls = if (contents.has("controls")) {
                        contents.getJSONArray("controls")
                    } else {
                        JSONArray()
                    }
                    // Blinds get their own power-list icon, chosen by substring before the kind is
                    // resolved in the when below.
                    if (type.contains("blind")) {
                        view.findViewById<ImageView>(R.id.onOff).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_power_list_blind)
                    } else {
                        view.findViewById<ImageView>(R.id.onOff).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_power_list)
                    }
                    // Assigned in every branch of the when below: a string naming the matched
                    // kind, Unit for tv, and none for unrecognized types; it is then handed to
                    // ApplianceClickListener.
                    val functionType: Any
                    if (connectivity == "online") {
                        view.findViewById<TextView>(R.id.name).setTextColor(ContextCompat.getColor(mainActivity, R.color.color5))
                        view.findViewById<ImageView>(R.id.onOff).visibility = View.VISIBLE
                        view.findViewById<ImageView>(R.id.offline).visibility = View.GONE
                    } else {
                        view.findViewById<TextView>(R.id.name).setTextColor(ContextCompat.getColor(mainActivity, R.color.color7))
                        view.findViewById<ImageView>(R.id.onOff).visibility = View.GONE
                        view.findViewById<ImageView>(R.id.offline).visibility = View.VISIBLE
                    }
                    // Appliances never show the color swatch or the update badge, whatever their
                    // contents hold.
                    view.findViewById<FrameLayout>(R.id.colorCon).visibility = View.GONE
                    view.findViewById<ImageView>(R.id.updatable).visibility = View.GONE
                    // Branches are tried top to bottom and the first matching substring wins, so a
                    // type containing both fan and ac is drawn as a fan. In each branch the plug
                    // icon variant is used whenever addOn is not exactly {}.
                    when {
                        type.contains("humid") -> {
                            functionType = "humid"
                            if (connectivity == "online") {
                                if (addOn == "{}") {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_humid)
                                } else {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_humid_plug)
                                }
                            } else {
                                if (addOn == "{}") {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_humid_offline)
                                } else {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_humid_plug_offline)
                                }
                            }
                            view.findViewById<LinearLayout>(R.id.subtitleCon).visibility = View.GONE
                        }
                        type.contains("airpurifier") -> {
                            functionType = "airpurifier"
                            if (connectivity == "online") {
                                if (addOn == "{}") {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_airpurifier)
                                } else {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_airpurifier_plug)
                                }
                            } else {
                                if (addOn == "{}") {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_airpurifier_offline)
                                } else {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_airpurifier_plug_offline)
                                }
                            }
                            view.findViewById<LinearLayout>(R.id.subtitleCon).visibility = View.GONE
                        }
                        type.contains("vacuum") -> {
                            functionType = "vacuum"
                            if (connectivity == "online") {
                                if (addOn == "{}") {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_vacuum)
                                } else {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_vacuum_plug)
                                }
                            } else {
                                if (addOn == "{}") {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_vacuum_offline)
                                } else {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_vacuum_plug_offline)
                                }
                            }
                            view.findViewById<LinearLayout>(R.id.subtitleCon).visibility = View.GONE
                        }
                        // Blinds have no plug icon variant, so addOn is not consulted for their
                        // icon.
                        type.contains("blind") -> {
                            functionType = "blind"
                            if (connectivity == "online") {
                                view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_blind)
                            } else {
                                view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_blind_offline)
                            }
                            view.findViewById<LinearLayout>(R.id.subtitleCon).visibility = View.GONE
                        }
                        type.contains("fan") -> {
                            functionType = "fan"
                            if (connectivity == "online") {
                                if (addOn == "{}") {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_fan)
                                } else {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_fan_plug)
                                }
                            } else {
                                if (addOn == "{}") {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_fan_offline)
                                } else {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_fan_plug_offline)
                                }
                            }
                            view.findViewById<LinearLayout>(R.id.subtitleCon).visibility = View.GONE
                        }
                        type.contains("settopbox") -> {
                            functionType = "settopbox"
                            if (connectivity == "online") {
                                if (addOn == "{}") {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_settopbox)
                                } else {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_settopbox_plug)
                                }
                            } else {
                                if (addOn == "{}") {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_settopbox_offline)
                                } else {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_settopbox_plug_offline)
                                }
                            }
                            view.findViewById<LinearLayout>(R.id.subtitleCon).visibility = View.GONE
                        }
                        // ac is the only appliance kind with a subtitle, and only while online and
                        // when contents has temperature: a temperature of 24 shows the
                        // wanted-temperature string, a space, then 24°C.
                        type.contains("ac") -> {
                            functionType = "ac"
                            if (connectivity == "online") {
                                if (addOn == "{}") {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_ac)
                                } else {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_ac_plug)
                                }
                                if (contents.has("temperature")) {
                                    view.findViewById<TextView>(R.id.subtitle).text = mainActivity.getString(R.string.wanted_temperature) + ' ' + contents.getInt("temperature") + "\u00B0C"
                                    view.findViewById<LinearLayout>(R.id.subtitleCon).visibility = View.VISIBLE
                                } else {
                                    view.findViewById<LinearLayout>(R.id.subtitleCon).visibility = View.GONE
                                }
                            } else {
                                if (addOn == "{}") {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_ac_offline)
                                } else {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_ac_plug_offline)
                                }
                                view.findViewById<LinearLayout>(R.id.subtitleCon).visibility = View.GONE
                            }
                        }
                        type.contains("projector") -> {
                            functionType = "projector"
                            if (connectivity == "online") {
                                if (addOn == "{}") {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_projector)
                                } else {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_projector_plug)
                                }
                            } else {
                                if (addOn == "{}") {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_projector_offline)
                                } else {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_projector_plug_offline)
                                }
                            }
                            view.findViewById<LinearLayout>(R.id.subtitleCon).visibility = View.GONE
                        }
                        type.contains("tv") -> {
                            // tv is the one branch that stores Unit rather than a string in
                            // functionType.
                            functionType = Unit
                            if (connectivity == "online") {
                                if (addOn == "{}") {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_tv)
                                } else {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_tv_plug)
                                }
                            } else {
                                if (addOn == "{}") {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_tv_offline)
                                } else {
                                    view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_tv_plug_offline)
                                }
                            }
                            view.findViewById<LinearLayout>(R.id.subtitleCon).visibility = View.GONE
                        }
                        else -> {
                            // An unmatched type gets the unknown icon regardless of its
                            // connectivity or add-on, and no subtitle.
                            functionType = "none"
                            view.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_unknown)
                            view.findViewById<LinearLayout>(R.id.subtitleCon).visibility = View.GONE
                        }
                    }
                    view.findViewById<ImageView>(R.id.onOff).background?.alpha = 255
                    // The appliance listener receives the controls array, the functionType chosen
                    // above and this row's identifiers and contents.
                    view.findViewById<ImageView>(R.id.onOff).setOnClickListener(ApplianceClickListener(this, controls, did, functionType, type, hid, address, contents))
                }

                // Tapping elsewhere on the row opens the device detail through
                // DeviceDetailClickListener, for lights and appliances alike.
                view.setOnClickListener(DeviceDetailClickListener(this, type, hdx, ddx))

                // The row is added only when it matches selectDeviceTab: on tab 2 a bulb is
                // dropped, on tab 1 an appliance is, and any value other than 0, 1 or 2 shows no
                // devices at all.
                if (selectDeviceTab == 0 || (selectDeviceTab == 1 && (type.contains("bulb") || type.contains("roomlight"))) || (selectDeviceTab == 2 && type.contains("appliance"))) {
                    requireView().findViewById<LinearLayout>(R.id.deviceListCon).addView(view)
                }
            }
        }

        // With no hub loaded, the firmware state kept in RecipeApplication is reset, the link
        // overlay covers the home screen and every open dialog is closed; once a hub exists the
        // overlay is hidden again.
        if (hubModel.size <= 0) {
            RecipeApplication.firmwareUpdate = false
            RecipeApplication.firmwareUpdateTryCount = 6
            RecipeApplication.firmwareVersion = ""
            layout.findViewById<FrameLayout>(R.id.linkCon).visibility = View.VISIBLE
            dismissAllDialog()
        } else {
            layout.findViewById<FrameLayout>(R.id.linkCon).visibility = View.GONE
        }
    }

    /**
     * Cleared at the start of every server refresh.
     */
    var getServerFinished = false
    /**
     * Can be called while an earlier refresh is still in flight; showInfinityProgress ignores the
     * call when its dialog is already showing, so only the network requests overlap.
     */
    fun refreshByServer() {
        getServerFinished = false
        // The progress dialog is shown before the token refresh, and refreshByServerAction
        // continues the server load.
        showInfinityProgress()
        RecipeApplication.refreshToken(refreshByServerAction)
    }

    /**
     * Sends a single GET for firmware information with the current access token;
     * FirmwareUpdateListener and FirmwareUpdateErrorListener receive the outcome together with
     * this fragment.
     */
    fun firmwareUpdate() {
        val stringRequest = object : StringRequest(Request.Method.GET, "https://api.vendor.example/prod/firmware/wifi/updated", FirmwareUpdateListener(this), FirmwareUpdateErrorListener(this)) {
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                // Volley calls getHeaders when it sends the request, so the token is read at send
                // time rather than when the request object is built.
                params["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                params["Content-Type"] = "application/json"
                return params
            }
        }
        // A 20 second timeout and zero retries: a failure reaches the error listener once instead
        // of the request being sent again.
        stringRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The request goes to the app's one request queue.
        RecipeApplication.requestQueue.add(stringRequest)
    }

    /**
     * With no hub loaded the only option is adding one, so AddLightActivity opens directly with
     * type hub; otherwise the add sheet is shown.
     */
    fun add() {
        if (hubModel.size <= 0) {
            val intent = Intent(this@MainFragmentHome.mainActivity, AddLightActivity::class.java)
            intent.putExtra("type", "hub")
            startActivityForResult(intent, 0)
        } else {
            // The sheet is built once and reused; later calls show it again only when it is not
            // already visible, with a transparent window background so the layout's own shape
            // shows.
            if (!this@MainFragmentHome::addDialog.isInitialized) {
                addDialog = AddDialog(mainActivity)
            }
            if (!addDialog.isShowing) {
                if (addDialog.window != null)
                    addDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                addDialog.ownerActivity = this@MainFragmentHome.mainActivity
                addDialog.show()
            }
        }
    }

    /**
     * Posted to the UI thread so it can be called from token or network callbacks; it builds the
     * dialog once, does nothing while MainActivity is finishing, and never shows a second copy.
     */
    fun showInfinityProgress() {
        mainActivity.runOnUiThread {
            if (!this@MainFragmentHome::progressDialog.isInitialized) {
                progressDialog = ProgressDialog(mainActivity)
            }

            if (!mainActivity.isFinishing) {
                if (!progressDialog.isShowing) {
                    if (progressDialog.window != null)
                        progressDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    progressDialog.ownerActivity = mainActivity
                    // Not cancelable, so the back key cannot close it; it stays up until
                    // dismissInfinityProgress runs.
                    progressDialog.setCancelable(false)
                    progressDialog.show()
                }
            }
        }
    }

    /**
     * The dismissal itself is done by MainFragmentHomeDismissInfinityProgressRunnable, run on the
     * UI thread with this fragment.
     */
    fun dismissInfinityProgress() {
        mainActivity.runOnUiThread(MainFragmentHomeDismissInfinityProgressRunnable(this))
    }

    /**
     * Closes each of the six lateinit dialogs that exists and is showing, and touches none while
     * MainActivity is finishing; oneButtonDialog and progressDialog are not handled here.
     */
    private fun dismissAllDialog() {
        if (!mainActivity.isFinishing && this::addDialog.isInitialized) {
            if (addDialog.isShowing) {
                addDialog.dismiss()
            }
        }
        if (!mainActivity.isFinishing && this::addGroupDialog.isInitialized) {
            if (addGroupDialog.isShowing) {
                addGroupDialog.dismiss()
            }
        }
        if (!mainActivity.isFinishing && this::twoButtonApplianceDialog.isInitialized) {
            if (twoButtonApplianceDialog.isShowing) {
                twoButtonApplianceDialog.dismiss()
            }
        }
        if (!mainActivity.isFinishing && this::systemUpdateDialog.isInitialized) {
            if (systemUpdateDialog.isShowing) {
                systemUpdateDialog.dismiss()
            }
        }
        if (!mainActivity.isFinishing && this::firmwareUpdateDialog.isInitialized) {
            if (firmwareUpdateDialog.isShowing) {
                firmwareUpdateDialog.dismiss()
            }
        }
        if (!mainActivity.isFinishing && this::agreeDRDialog.isInitialized) {
            if (agreeDRDialog.isShowing) {
                agreeDRDialog.dismiss()
            }
        }
    }

    /**
     * The refresh is skipped while the system update, firmware update or agreement dialog is
     * showing, leaving the screen and that dialog as they are; otherwise cached rows are drawn
     * first and then the server load starts.
     */
    override fun onResume() {
        super.onResume()
        if (this::systemUpdateDialog.isInitialized) {
            if (systemUpdateDialog.isShowing) {
                return
            }
        }
        if (this::firmwareUpdateDialog.isInitialized) {
            if (firmwareUpdateDialog.isShowing) {
                return
            }
        }
        if (this::agreeDRDialog.isInitialized) {
            if (agreeDRDialog.isShowing) {
                return
            }
        }
        // Loading from the database first fills the lists at once from cached rows;
        // refreshByServer then puts up the progress dialog and fetches current data.
        refreshByDatabase()
        refreshByServer()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Throws ClassCastException if the fragment is hosted by any other activity.
        mainActivity = activity as MainActivity
        layout = inflater.inflate(R.layout.fragment_home_main, container, false)

        sqLiteManager = SQLiteManager(mainActivity)
        // writableDatabase opens or creates the database through the helper; the handle stays open
        // until onDestroyView.
        sqLiteDatabase = sqLiteManager.writableDatabase
        inputMethodManager = mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Giving the overlay a click listener makes it clickable, so touches on it do not reach
        // the lists beneath.
        layout.findViewById<FrameLayout>(R.id.linkCon).setOnClickListener(EmptyClickListener)
        layout.findViewById<LinearLayout>(R.id.link).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                try {
                    val webIntent = Intent(Intent.ACTION_VIEW)
                    // Opens the link target through a view intent; when no installed app can
                    // handle it, ActivityNotFoundException is caught and a toast is shown instead.
                    webIntent.data = Uri.parse("http://store.example")
                    startActivityForResult(webIntent, 0)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.toast_web_browser), Toast.LENGTH_SHORT).show()
                }
            }
        })

        val swipeRefreshLayout = layout.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark)
        // The spinner's end offset is 30dp converted to pixels for the current screen density.
        swipeRefreshLayout.setProgressViewOffset(true, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0F, resources.displayMetrics).toInt())
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The swipe spinner is stopped at once; the blocking progress dialog from
                // refreshByServer shows the refresh instead.
                swipeRefreshLayout.isRefreshing = false
                refreshByServer()
            }
        })

        // From API 23 the scroll view accepts a scroll-change listener directly; older versions
        // observe the view tree instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            layout.findViewById<TopFadeEdgeScrollView>(R.id.scrollView).setOnScrollChangeListener(ScrollRefreshListener(swipeRefreshLayout))
        } else {
            // Only allow pull-to-refresh while the list is scrolled to the top
            layout.findViewById<TopFadeEdgeScrollView>(R.id.scrollView).viewTreeObserver.addOnScrollChangedListener {
                // Pull-to-refresh is enabled only while the scroll view sits at the very top; any
                // other offset disables it.
                if (layout.findViewById<TopFadeEdgeScrollView>(R.id.scrollView).scrollY == 0) {
                    swipeRefreshLayout.isRefreshing = false
                    swipeRefreshLayout.isEnabled = true
                } else {
                    if (swipeRefreshLayout.isEnabled) {
                        swipeRefreshLayout.isEnabled = false
                    }
                }
            }
        }

        // Both edit buttons open EditListActivity with the same hub extras and differ only in
        // type: group here, device below.
        layout.findViewById<LinearLayout>(R.id.lightsGroup).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(mainActivity, EditListActivity::class.java)
                intent.putExtra("hdx", mainHdx)
                intent.putExtra("hubId", hubId)
                intent.putExtra("productId", productId)
                intent.putExtra("gatewayId", gatewayId)
                intent.putExtra("type", "group")
                startActivityForResult(intent, 0)
            }
        })
        layout.findViewById<LinearLayout>(R.id.allDevices).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(mainActivity, EditListActivity::class.java)
                intent.putExtra("hdx", mainHdx)
                intent.putExtra("hubId", hubId)
                intent.putExtra("productId", productId)
                intent.putExtra("gatewayId", gatewayId)
                intent.putExtra("type", "device")
                startActivityForResult(intent, 0)
            }
        })
        layout.findViewById<FrameLayout>(R.id.all).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Each tab stores its filter value, recolors the three labels so only the chosen
                // one stands out, and reloads from the database, which rebuilds both lists; lights
                // uses 1 and appliances 2.
                selectDeviceTab = 0
                layout.findViewById<TextView>(R.id.allText).setTextColor(Color.parseColor("#775BEF"))
                layout.findViewById<TextView>(R.id.lightsText).setTextColor(Color.parseColor("#979797"))
                layout.findViewById<TextView>(R.id.appliancesText).setTextColor(Color.parseColor("#979797"))
                refreshByDatabase()
            }
        })
        layout.findViewById<FrameLayout>(R.id.lights).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                selectDeviceTab = 1
                layout.findViewById<TextView>(R.id.allText).setTextColor(Color.parseColor("#979797"))
                layout.findViewById<TextView>(R.id.lightsText).setTextColor(Color.parseColor("#775BEF"))
                layout.findViewById<TextView>(R.id.appliancesText).setTextColor(Color.parseColor("#979797"))
                refreshByDatabase()
            }
        })
        layout.findViewById<FrameLayout>(R.id.appliances).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                selectDeviceTab = 2
                layout.findViewById<TextView>(R.id.allText).setTextColor(Color.parseColor("#979797"))
                layout.findViewById<TextView>(R.id.lightsText).setTextColor(Color.parseColor("#979797"))
                layout.findViewById<TextView>(R.id.appliancesText).setTextColor(Color.parseColor("#775BEF"))
                refreshByDatabase()
            }
        })

        return layout
    }

    var scrollBottom = false
    var scrollRight = false
    /**
     * Result code 111 sets scrollBottom and 222 sets scrollRight; the request code is not checked,
     * any other result changes nothing, and neither flag is cleared here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 111) {
            scrollBottom = true
        } else if (resultCode == 222) {
            scrollRight = true
        }
    }

    /**
     * Closes the database if open, then its helper, then every dialog including the progress
     * dialog; sqLiteManager is not guarded because onDestroyView follows onCreateView, which
     * assigns it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (this::sqLiteDatabase.isInitialized) {
            if (sqLiteDatabase.isOpen) {
                sqLiteDatabase.close()
            }
        }
        sqLiteManager.close()
        dismissAllDialog()
        dismissInfinityProgress()
    }

    /**
     * Bottom sheet with three add choices; each listener gets the sheet and its context, and the
     * home field gives them the fragment.
     */
    inner class AddDialog(context: Context) : BottomSheetDialog(context, R.style.WhiteNavigationBarBottomSheetDialog) {
        val addDialog = this
        val home = this@MainFragmentHome
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_add)

            // findViewById on a dialog finds nothing until setContentView has run, which is why
            // the layout is set first and the results are asserted non-null.
            findViewById<LinearLayout>(R.id.addGroup)!!.setOnClickListener(AddDialogGroupListener(addDialog, context))
            findViewById<LinearLayout>(R.id.addLight)!!.setOnClickListener(AddDialogLightListener(addDialog, context))
            findViewById<LinearLayout>(R.id.addAppliance)!!.setOnClickListener(AddDialogApplianceListener(addDialog, context))
        }
    }

    /**
     * Dialog for naming a new group: text changes go through AddGroupNameWatcher with the pattern
     * below, and the save button starts disabled.
     */
    inner class AddGroupDialog(context: Context) : Dialog(context) {
        val addGroupDialog = this
        val home = this@MainFragmentHome
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_add_group)

            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            // Matches any single character that is not an ASCII letter, a digit, whitespace, or in
            // the range U+AC00 to U+D7A3; the compiled pattern is handed to the watcher with the
            // dialog.
            val pattern = Pattern.compile("[^A-Za-z0-9\uac00-\ud7a3\\s]")
            findViewById<EditText>(R.id.groupNameEdit).addTextChangedListener(AddGroupNameWatcher(addGroupDialog, pattern, context))

            findViewById<FrameLayout>(R.id.groupCancel).setOnClickListener(AddGroupCancelListener(addGroupDialog))

            // Save is disabled when the dialog is built, before any name has been typed.
            findViewById<FrameLayout>(R.id.groupSave).isEnabled = false
            findViewById<FrameLayout>(R.id.groupSave).setOnClickListener(AddGroupClickListener(addGroupDialog, context))
        }

        /**
         * After the dialog shows, focus moves to the name field and AddGroupShowRunnable is posted
         * to the field's message queue, so it runs after the current UI work finishes.
         */
        override fun show() {
            super.show()
            findViewById<EditText>(R.id.groupNameEdit).requestFocus()
            findViewById<EditText>(R.id.groupNameEdit).post(AddGroupShowRunnable(addGroupDialog))
        }

        /**
         * The keyboard is hidden while the field still has a window token, and the text and focus
         * are cleared before super.dismiss, so the next show starts with an empty field.
         */
        override fun dismiss() {
            this@MainFragmentHome.inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.groupNameEdit).windowToken, 0)
            findViewById<EditText>(R.id.groupNameEdit).setText("")
            if (findViewById<EditText>(R.id.groupNameEdit).hasFocus()) {
                findViewById<EditText>(R.id.groupNameEdit).clearFocus()
            }
            super.dismiss()
        }
    }

    /**
     * Two-button control for one appliance: isBlind swaps the icons to up and down and selects the
     * blind command path instead of on and off, and the remaining arguments are passed into each
     * command's request.
     */
    inner class TwoButtonApplianceDialog(context: Context, isBlind: Boolean, getTitle: String, getHid: String, getDid: String, getAddress: String, getFunctionType: Int) : Dialog(context) {
        val twoButtonApplianceDialog = this
        val home = this@MainFragmentHome
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button_appliance)

            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            findViewById<TextView>(R.id.title).text = getTitle
            if (isBlind) {
                findViewById<ImageView>(R.id.on).background = ContextCompat.getDrawable(context, R.drawable.icon_up_big)
                findViewById<ImageView>(R.id.off).background = ContextCompat.getDrawable(context, R.drawable.icon_down_big)
            } else {
                findViewById<ImageView>(R.id.on).background = ContextCompat.getDrawable(context, R.drawable.icon_on_big)
                findViewById<ImageView>(R.id.off).background = ContextCompat.getDrawable(context, R.drawable.icon_off_big)
            }
            // The on image sends open or on through OpenClickListener, and the off image sends
            // close or off through CloseClickListener.
            findViewById<ImageView>(R.id.on).setOnClickListener(OpenClickListener(isBlind, getHid, getDid, getAddress, getFunctionType, context))
            findViewById<ImageView>(R.id.off).setOnClickListener(CloseClickListener(isBlind, getHid, getDid, getAddress, getFunctionType, context))
        }
        /**
         * Sends the blind close command or an off command; the progress dialog is shown first and
         * the request is built inside the token refresh callback.
         */
        inner class CloseClickListener(
            private val isBlind: Boolean,
            private val hid: String,
            private val did: String,
            private val address: String,
            private val functionType: Int,
            private val context: Context
        ) : View.OnClickListener {
            override fun onClick(v: View?) {
                showInfinityProgress()
                RecipeApplication.refreshToken {
                    // Blinds go through one POST whose body carries hid, did, address,
                    // functionType, the command and a fixed channel of 15; other appliances are
                    // controlled by a PUT on the path of their own did.
                    if (isBlind) {
                        val json = JSONObject()
                        json.put("wifiId", hid)
                        json.put("nodeId", did)
                        json.put("address", address)
                        json.put("functionType", functionType)
                        json.put("control", "close")
                        json.put("channel", 15)

                        val req = object : JsonObjectRequest(
                            Method.POST,
                            "https://api.appliance-control.example/prod/control/zb",
                            json,
                            Response.Listener {
                                // A successful HTTP reply still counts as failed unless its body
                                // carries ResponseStatus equal to 200; a missing field also shows
                                // the failure toast.
                                if (!it.has("ResponseStatus") ||
                                    it.getInt("ResponseStatus") != 200
                                ) {
                                    Toast.makeText(
                                        context,
                                        mainActivity.getString(R.string.toast_control_appliance_fail),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                                // Success and failure both end in refreshByServer, so the lists
                                // are reloaded from the server either way.
                                refreshByServer()
                            },
                            Response.ErrorListener {
                                Toast.makeText(
                                    context,
                                    mainActivity.getString(R.string.toast_control_appliance_fail),
                                    Toast.LENGTH_SHORT
                                ).show()
                                refreshByServer()
                            }) {
                            override fun getHeaders(): MutableMap<String, String> {
                                val headers = HashMap<String, String>()
                                headers["Authorization"] =
                                    "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                                headers["Content-Type"] = "application/json"
                                return headers
                            }
                        }
                        req.retryPolicy = DefaultRetryPolicy(
                            20000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                        )
                        RecipeApplication.requestQueue.add(req)
                    } else {
                        val json = JSONObject()
                        json.put("control", "off")

                        val req = object : JsonObjectRequest(
                            Method.PUT,
                            "https://api.appliance-control.example/prod/ir-devices/$did",
                            json,
                            Response.Listener {
                                refreshByServer()
                            },
                            Response.ErrorListener {
                                // A timeout gives the generic failure toast; otherwise a non-empty
                                // body is decoded as UTF-8, and text containing not found shows
                                // the missing-appliance toast and closes this dialog, while any
                                // other body, or none, gives the generic failure.
                                if (it is TimeoutError) {
                                    Toast.makeText(
                                        context,
                                        mainActivity.getString(R.string.toast_control_appliance_fail),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    if (it.networkResponse != null && it.networkResponse.data.isNotEmpty()) {
                                        if (it.networkResponse.data.toString(Charsets.UTF_8)
                                                .contains("not found")
                                        ) {
                                            Toast.makeText(
                                                context,
                                                mainActivity.getString(R.string.toast_not_found_appliance),
                                                Toast.LENGTH_SHORT
                                            ).show()

                                            // twoButtonApplianceDialog is the dialog's own
                                            // reference, so this closes the dialog the command
                                            // came from.
                                            twoButtonApplianceDialog.dismiss()
                                        } else {
                                            Toast.makeText(
                                                context,
                                                mainActivity.getString(R.string.toast_control_appliance_fail),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    } else {
                                        Toast.makeText(
                                            context,
                                            mainActivity.getString(R.string.toast_control_appliance_fail),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                                refreshByServer()
                            }) {
                            override fun getHeaders(): MutableMap<String, String> {
                                val headers = HashMap<String, String>()
                                headers["Authorization"] =
                                    "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                                headers["Content-Type"] = "application/json"
                                return headers
                            }
                        }
                        req.retryPolicy = DefaultRetryPolicy(
                            20000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                        )
                        RecipeApplication.requestQueue.add(req)
                    }
                }
            }
        }

        /**
         * Mirror of CloseClickListener: blinds get open and other appliances on, with the same
         * body fields, status check, error handling and final refresh.
         */
        inner class OpenClickListener(
            private val isBlind: Boolean,
            private val hid: String,
            private val did: String,
            private val address: String,
            private val functionType: Int,
            private val context: Context
        ) : View.OnClickListener {
            override fun onClick(v: View?) {
                showInfinityProgress()
                RecipeApplication.refreshToken {
                    if (isBlind) {
                        val json = JSONObject()
                        json.put("wifiId", hid)
                        json.put("nodeId", did)
                        json.put("address", address)
                        json.put("functionType", functionType)
                        json.put("control", "open")
                        json.put("channel", 15)

                        val req = object : JsonObjectRequest(
                            Method.POST,
                            "https://api.appliance-control.example/prod/control/zb",
                            json,
                            Response.Listener {
                                if (!it.has("ResponseStatus") ||
                                    it.getInt("ResponseStatus") != 200
                                ) {
                                    Toast.makeText(
                                        context,
                                        mainActivity.getString(R.string.toast_control_appliance_fail),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                                refreshByServer()
                            },
                            Response.ErrorListener {
                                Toast.makeText(
                                    context,
                                    mainActivity.getString(R.string.toast_control_appliance_fail),
                                    Toast.LENGTH_SHORT
                                ).show()
                                refreshByServer()
                            }) {
                            override fun getHeaders(): MutableMap<String, String> {
                                val headers = HashMap<String, String>()
                                headers["Authorization"] =
                                    "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                                headers["Content-Type"] = "application/json"
                                return headers
                            }
                        }
                        req.retryPolicy = DefaultRetryPolicy(
                            20000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                        )
                        RecipeApplication.requestQueue.add(req)
                    } else {
                        val json = JSONObject()
                        json.put("control", "on")

                        val req = object : JsonObjectRequest(
                            Method.PUT,
                            "https://api.appliance-control.example/prod/ir-devices/$did",
                            json,
                            Response.Listener {
                                refreshByServer()
                            },
                            Response.ErrorListener {
                                if (it is TimeoutError) {
                                    Toast.makeText(
                                        context,
                                        mainActivity.getString(R.string.toast_control_appliance_fail),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    if (it.networkResponse != null && it.networkResponse.data.isNotEmpty()) {
                                        if (it.networkResponse.data.toString(Charsets.UTF_8)
                                                .contains("not found")
                                        ) {
                                            Toast.makeText(
                                                context,
                                                mainActivity.getString(R.string.toast_not_found_appliance),
                                                Toast.LENGTH_SHORT
                                            ).show()

                                            twoButtonApplianceDialog.dismiss()
                                        } else {
                                            Toast.makeText(
                                                context,
                                                mainActivity.getString(R.string.toast_control_appliance_fail),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    } else {
                                        Toast.makeText(
                                            context,
                                            mainActivity.getString(R.string.toast_control_appliance_fail),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                                refreshByServer()
                            }) {
                            override fun getHeaders(): MutableMap<String, String> {
                                val headers = HashMap<String, String>()
                                headers["Authorization"] =
                                    "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                                headers["Content-Type"] = "application/json"
                                return headers
                            }
                        }
                        req.retryPolicy = DefaultRetryPolicy(
                            20000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                        )
                        RecipeApplication.requestQueue.add(req)
                    }
                }
            }
        }
    }

    /**
     * Plain dialog with the system update layout and no listeners; onResume skips refreshing while
     * it is showing.
     */
    inner class SystemUpdateDialog(context: Context) : Dialog(context) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_system_update)

            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Asks whether to update firmware: the later button and the yes button each get a listener
     * holding this dialog, and onResume skips refreshing while it is showing.
     */
    inner class FirmwareUpdateDialog(context: Context) : Dialog(context) {
        val firmwareUpdateDialog = this
        val home = this@MainFragmentHome
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)

            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            findViewById<TextView>(R.id.title).text = mainActivity.getString(R.string.dialog_title_firmware_update)

            findViewById<TextView>(R.id.cancelText).text = mainActivity.getString(R.string.dialog_button_later)
            findViewById<TextView>(R.id.okText).text = mainActivity.getString(R.string.dialog_button_yes)

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(FirmwareDismissListener(firmwareUpdateDialog))
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(FirmwareUpdateOkListener(firmwareUpdateDialog))
        }
    }

    /**
     * Shows one title and an OK button whose listener receives the dialog.
     */
    inner class OneButtonDialog(context: Context, title: String) : Dialog(context) {
        val oneButtonDialog = this
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_one_button)

            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            findViewById<TextView>(R.id.titleText).text = title

            findViewById<FrameLayout>(R.id.ok).setOnClickListener(OneButtonDismissListener(oneButtonDialog))
        }
    }

    /**
     * Tints the indeterminate drawable with color4 using SRC_IN, so the spinner keeps its shape
     * and takes that color.
     */
    inner class ProgressDialog(context: Context) : Dialog(context) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)

            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            val indeterminateDrawable = progressBar.indeterminateDrawable
            indeterminateDrawable.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.color4), PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Agreement dialog whose description is built from HTML with two links; the agree button's
     * listener gets the dialog, and onResume skips refreshing while it is showing.
     */
    inner class AgreeDRDialog(context: Context) : Dialog(context) {
        val agreeDRDialog = this
        val home = this@MainFragmentHome
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_agree_dr)

            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            // LinkMovementMethod makes the anchors in the description respond to taps; without it
            // the link spans would only be drawn.
            findViewById<TextView>(R.id.descriptionLink).movementMethod = LinkMovementMethod.getInstance()

            // The description format takes two arguments, filled with anchors for the terms of
            // service and the privacy policy that use a custom scheme; API 24 and later pass the
            // legacy mode flag, older versions call the one-argument fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                findViewById<TextView>(R.id.descriptionLink).text = Html.fromHtml(String.format(this@MainFragmentHome.getString(R.string.message_dr_description_2_2),
                        "<a href='recipe_web_view://privacy.vendor.example/term_of_service_ko.html'><font color='#775BEF'><strong>" + this@MainFragmentHome.getString(R.string.terms_of_service) + "</strong></font></a>",
                        "<a href='recipe_web_view://privacy.vendor.example/privacy_ko.html'><font color='#775BEF'><strong>" + this@MainFragmentHome.getString(R.string.privacy_policy) + "</strong></font></a>"), Html.FROM_HTML_MODE_LEGACY)
            } else {
                findViewById<TextView>(R.id.descriptionLink).text = Html.fromHtml(String.format(this@MainFragmentHome.getString(R.string.message_dr_description_2_2),
                        "<a href='recipe_web_view://privacy.vendor.example/term_of_service_ko.html'><font color='#775BEF'><strong>" + this@MainFragmentHome.getString(R.string.terms_of_service) + "</strong></font></a>",
                        "<a href='recipe_web_view://privacy.vendor.example/privacy_ko.html'><font color='#775BEF'><strong>" + this@MainFragmentHome.getString(R.string.privacy_policy) + "</strong></font></a>"))
            }

            findViewById<Button>(R.id.agree).setOnClickListener(AgreeDrClickListener(agreeDRDialog))
        }
    }

    /**
     * Turns a whole lights group on: shows progress, refreshes the token, then sends a PUT with
     * power on to the group's control path.
     */
    private inner class PowerOnClickListener(private val i: Int) : View.OnClickListener {
        override fun onClick(v: View) {
            showInfinityProgress()
            RecipeApplication.refreshToken {
                // apply fills the message and also passes it into the request builder; the built
                // request gets its retry policy and is queued in the same chain.
                JSONObject().apply { put("power", "on") }.also { msg ->
                    object : JsonObjectRequest(
                        Request.Method.PUT,
                        "https://api.lighting-service.example/prod/groups/" + lightsGroupModel[i].gid + "/control",
                        msg, Response.Listener { response ->
                            if (response.has("ResponseStatus")) {
                                // Only a body whose ResponseStatus equals 200 counts as success; a
                                // missing field or any other status shows the group failure toast,
                                // and both outcomes end in refreshByServer.
                                if (response.getInt("ResponseStatus") != 200) {
                                    Toast.makeText(
                                        mainActivity,
                                        mainActivity.getString(R.string.toast_control_group_fail), Toast.LENGTH_SHORT
                                    ).show()
                                }
                            } else {
                                Toast.makeText(
                                    mainActivity,
                                    mainActivity.getString(R.string.toast_control_group_fail), Toast.LENGTH_SHORT
                                ).show()
                            }
                            refreshByServer()
                        }, Response.ErrorListener {
                            Toast.makeText(
                                mainActivity,
                                mainActivity.getString(R.string.toast_control_group_fail), Toast.LENGTH_SHORT
                            ).show()
                            refreshByServer()
                        }) {
                        // Headers are built when the request is sent, so they carry the token
                        // obtained by the refresh that started this request.
                        override fun getHeaders(): Map<String, String> {
                            return HashMap<String, String>().apply {
                                this["Authorization"] =
                                    "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                                this["Content-Type"] = "application/json"
                            }
                        }
                    }.apply { retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT) }.also {
                        RecipeApplication.requestQueue.add(it)
                    }
                }
            }
        }
    }

    /**
     * Same as PowerOnClickListener, but sends power off to the group's control path.
     */
    private inner class PowerOffClickListener(private val i: Int) : View.OnClickListener {
        override fun onClick(v: View) {
            showInfinityProgress()
            RecipeApplication.refreshToken {
                JSONObject().apply { put("power", "off") }.also { msg ->
                    object : JsonObjectRequest(
                        Request.Method.PUT,
                        "https://api.lighting-service.example/prod/groups/" + lightsGroupModel[i].gid + "/control",
                        msg, Response.Listener { response ->
                            if (response.has("ResponseStatus")) {
                                if (response.getInt("ResponseStatus") != 200) {
                                    Toast.makeText(
                                        mainActivity,
                                        mainActivity.getString(R.string.toast_control_group_fail), Toast.LENGTH_SHORT
                                    ).show()
                                }
                            } else {
                                Toast.makeText(
                                    mainActivity,
                                    mainActivity.getString(R.string.toast_control_group_fail), Toast.LENGTH_SHORT
                                ).show()
                            }
                            refreshByServer()
                        }, Response.ErrorListener {
                            Toast.makeText(
                                mainActivity,
                                mainActivity.getString(R.string.toast_control_group_fail), Toast.LENGTH_SHORT
                            ).show()
                            refreshByServer()
                        }) {
                        override fun getHeaders(): Map<String, String> {
                            return HashMap<String, String>().apply {
                                this["Authorization"] =
                                    "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                                this["Content-Type"] = "application/json"
                            }
                        }
                    }.apply { retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT) }.also {
                        RecipeApplication.requestQueue.add(it)
                    }
                }
            }
        }
    }



    /**
     * A JsonObjectRequest whose only override adds the bearer token and JSON content type, in the
     * same way as the inline requests in this class.
     */
    class ControlRequest(private val jsonObject: JSONObject,
                                 private val power: String,
                                 method: Int, url: String?,
                                 jsonRequest: JSONObject?,
                                 listener: Response.Listener<JSONObject>?,
                                 errorListener: Response.ErrorListener?)
        : JsonObjectRequest(method, url, jsonRequest, listener,
        errorListener ) {
        override fun getHeaders(): Map<String, String> {
            return HashMap<String, String>().apply {
                this["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                this["Content-Type"] = "application/json"
            }
        } // End getHeaders()
    } // End ControlRequest nested class

    /**
     * Runs as the callback of RecipeApplication.refreshToken: it queues a GET for the user's
     * devices, and MainFragmentHomeDeviceResponseListener handles the reply with this fragment.
     */
    private val refreshByServerAction: () -> Unit = {
        object : DeviceStringRequest2(
            Request.Method.GET,
            "https://api.lighting-service.example/prod/users/devices",
            MainFragmentHomeDeviceResponseListener(this@MainFragmentHome),
            Response.ErrorListener {
                /**
                 * Every error first closes the progress dialog, then chooses between a toast and
                 * the sign-out path.
                 */
                dismissInfinityProgress()
                /**
                 * A timeout and any error whose body lacks User does not exist both show the
                 * refresh failure toast; only that text leads to clearing local data and returning
                 * to login.
                 */
                if (it is TimeoutError) {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.toast_refresh_home_fail), Toast.LENGTH_SHORT).show()
                } else if (it.networkResponse != null && it.networkResponse.data.isNotEmpty()
                    && String(it.networkResponse.data).contains("User does not exist")) {
                    // The server no longer knows this user: wipe local data and go back to login
                    (mainActivity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
                    // The stored id is read before the preferences are cleared below, because it
                    // is needed to delete the account row and sign out the same user.
                    mainActivity.getSharedPreferences(mainActivity.packageName, Context.MODE_PRIVATE).also {preference ->
                        val userId = (preference.getString("id", "").toString())
                        // Group, device, schedule and hub rows are deleted for the current mainHdx
                        // only; the account row is matched by id through a bound argument.
                        sqLiteDatabase.delete("lightsGroup", "hdx = " + mainHdx, null)
                        sqLiteDatabase.delete("device", "hdx = " + mainHdx, null)
                        sqLiteDatabase.delete("schedule", "hdx = " + mainHdx, null)
                        sqLiteDatabase.delete("hub", "hdx = " + mainHdx, null)
                        sqLiteDatabase.delete("account", "id = ?", arrayOf(userId))
                        // Signs that user out of the user pool held by RecipeApplication.
                        RecipeApplication.cognitoUserPool.getUser(userId).signOut()
                        // Clearing every preference also removes the stored id, so a later
                        // refreshByDatabase matches no account row.
                        preference.edit().also { editor ->
                            editor.clear()
                            editor.apply()
                        }
                        // Sends the refresh event to the widget so it reloads after the local rows
                        // are removed.
                        WidgetRemoteViewsFactory.callEvent(mainActivity, "refresh")
                        // Turning off auto-init keeps Firebase Messaging from generating a token
                        // on its own; DeleteInstanceIdRunnable then runs on its own thread rather
                        // than the UI thread.
                        FirebaseMessaging.getInstance().isAutoInitEnabled = false
                        Thread(DeleteInstanceIdRunnable).start()
                        // NEW_TASK with CLEAR_TOP starts the login screen, and MainActivity
                        // finishes itself right after, so back does not return to the home screen.
                        Intent(mainActivity, LoginActivity::class.java)
                            .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }
                            .also { intent ->
                            mainActivity.startActivityForResult(intent, 0)
                            mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                            mainActivity.finish()
                            Toast.makeText(mainActivity, mainActivity.getString(R.string.toast_not_found_user), Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.toast_refresh_home_fail), Toast.LENGTH_SHORT).show()
                }
            }
        ) {}.apply {
            // Same single-attempt policy as the other requests in this class: a 20 second timeout
            // and no retries.
            retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        }.also {
            RecipeApplication.requestQueue.add(it)
        }
    } // End refreshByServerAction

}
