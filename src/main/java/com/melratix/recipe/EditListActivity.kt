/*
 * Shows one hub's devices or light groups as an editable, reorderable list read from the local
 * SQLite database. Above the RecyclerView sits a static header row, filled from the hub entry or
 * from the non-deletable group. onCreate reads the launch extras and wires the edit toggle, add
 * button, pull-to-refresh and drag handling; onResume then reloads from the database and starts a
 * server refresh. refreshByDatabase fills the model lists that EditListAdapter shares and reads
 * with a one-slot offset, and drags rewrite sequence values in those lists and in the database.
 * Nested dialogs handle renaming, deleting and adding; device and group renames are validated over
 * Volley before being sent and written locally.
 */
package com.melratix.recipe

import android.animation.LayoutTransition
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customView.TopFadeEdgeScrollView
import com.melratix.recipe.manager.SQLiteManager
import com.melratix.recipe.model.DeviceModel
import com.melratix.recipe.model.HubModel
import com.melratix.recipe.model.LightsGroupModel
import android.database.SQLException
import java.util.Collections
import java.util.regex.Pattern
import kotlinx.android.synthetic.main.dialog_rename.nameEdit
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class EditListActivity : AppCompatActivity() {
    /**
     * Index of the hub whose rows are listed. It is seeded from the launch extras, then reset by
     * every refreshByDatabase to the signed-in account's mainHdx, or left at 0 when no account row
     * matches the stored id.
     */
    var hdx = 0

    /**
     * True only when the hub row read during a device-list refresh was online; the add button
     * refuses to open the device add sheet otherwise. Only the device branch writes it, so group
     * lists keep the default or the last value.
     */
    private var hubConnected = false

    /**
     * Copied from the launch extras in onCreate; an empty string and -1 are what an absent extra
     * leaves.
     */
    var hubId = ""
    var productId = -1
    var gatewayId = -1

    /**
     * Rebuilt on every tap or long press of the header row, so each one carries that row's current
     * ddx, did and name.
     */
    lateinit var deleteHubDialog: DeleteHubDialog
    lateinit var renameHubDialog: RenameHubDialog

    /**
     * Hub rows for hdx, cleared and refilled by refreshByDatabase; an empty result closes the
     * activity.
     */
    val hubModel: MutableList<HubModel> = ArrayList()

    /**
     * Expected to be "device" or "group", from the "type" extra; every when on it in this file
     * ignores other values. It must be set in onCreate before anything reads it.
     */
    lateinit var listType: String
    /**
     * Both lists are handed by reference to EditListAdapter, so clearing and refilling them here
     * changes what it binds. The adapter treats index 0 as the header and starts its rows at index
     * 1.
     */
    val lightsGroupModel: MutableList<LightsGroupModel> = ArrayList()
    val deviceModel: MutableList<DeviceModel> = ArrayList()
    lateinit var editListAdapter: EditListAdapter

    /**
     * Used by AddGroupDialog to show and hide the keyboard; RenameDialog and RenameHubDialog fetch
     * their own instance.
     */
    internal lateinit var inputMethodManager: InputMethodManager

    /**
     * addGroupDialog and addDialog are built on the first tap of the add button that needs them
     * and reused afterwards, which is why AddGroupDialog clears its field in dismiss.
     */
    lateinit var addGroupDialog: AddGroupDialog
    lateinit var needToInitialHubDialog: NeedToInitialHubDialog
    lateinit var addDialog: AddDialog

    /**
     * Built by showInfinityProgress on first use and reused; the isInitialized checks there and in
     * dismissInfinityProgress cover the time before that.
     */
    lateinit var progressDialog: ProgressDialog
    /**
     * Built once with the add-failure title; every later use shows that same text.
     */
    lateinit var oneButtonDialog: OneButtonDialog

    /**
     * Opened writable in onCreate; the adapter's drag updates and the rename callbacks write
     * through it, and onDestroy closes it together with sqLiteManager.
     */
    lateinit var sqLiteDatabase: SQLiteDatabase
    private lateinit var sqLiteManager: SQLiteManager

    /**
     * Parsed from the account row's hdxList column on each database refresh; if several rows
     * match, the last one read wins.
     */
    var hdxList = JSONArray()

    /**
     * Set back to false each time a server refresh starts.
     */
    var getServerFinished = false

    /**
     * Set when a launched screen returns result 111 or 222.
     */
    var scrollBottom = false

    // The line under each row of the list. Its height adds to each row's.
    private val divider by lazy { DividerItemDecoration(this, DividerItemDecoration.VERTICAL) }

    /**
     * Reloads everything from SQLite in a fixed order: the account row picks hdx, then the hub
     * rows, then the device or group rows for that hub, redrawing the static header from the
     * matching row. The hub query must follow the account loop because it formats in the hdx that
     * loop sets. Called from onResume and when a drag ends; with no hub row the activity finishes
     * instead of notifying the adapter.
     */
    fun refreshByDatabase() {
        // The signed-in user's id is kept here under the key "id" and compared with each account
        // row.
        val sharedPreferences = getSharedPreferences(packageName, MODE_PRIVATE)

        // Reset first so that a refresh with no matching account leaves 0 rather than an older hub
        // index.
        hdx = 0
        try {
            // use closes each cursor when its block ends, also when parsing inside the block
            // throws.
            sqLiteDatabase.rawQuery(getString(R.string.query_select_account), null).use { sqLiteResult ->
                while (sqLiteResult.moveToNext()) {
                    // Rows for other accounts are skipped; a matching row sets both hdx and
                    // hdxList.
                    if (sharedPreferences.getString("id", "") == sqLiteResult.getString(sqLiteResult.getColumnIndex("id"))) {
                        hdx = sqLiteResult.getInt(sqLiteResult.getColumnIndex("mainHdx"))
                        // The column holds a bare JSON array, so it is wrapped as the value of a
                        // data key and read back out: for [1,2] the tokener parses {data:[1,2]}
                        // and the cast yields the two-element array. JSONTokener accepts the
                        // unquoted key.
                        val contents = "{data:${sqLiteResult.getString(sqLiteResult.getColumnIndex("hdxList"))}}"
                        this.hdxList = JSONObject(JSONTokener(contents)).get("data") as JSONArray
                    }
                }
            }

            // The loaded hdx is formatted into the query text; the string resource decides which
            // columns come back.
            val queryHubList = String.format(getString(R.string.query_select_hub_by_hdx), hdx)
            sqLiteDatabase.rawQuery(queryHubList, null).use { sqLiteResult ->
                hubModel.clear()
                while (sqLiteResult.moveToNext()) {
                    // This local shadows the hdx field only inside this loop; later branches use
                    // the field.
                    val hdx = sqLiteResult.getInt(sqLiteResult.getColumnIndex("hdx"))
                    val hid = sqLiteResult.getString(sqLiteResult.getColumnIndex("hid"))
                    val productId = sqLiteResult.getInt(sqLiteResult.getColumnIndex("productId"))
                    val gatewayId = sqLiteResult.getInt(sqLiteResult.getColumnIndex("gatewayId"))
                    // Stored as an integer, so any positive value counts as editable.
                    val editable = sqLiteResult.getInt(sqLiteResult.getColumnIndex("editable")) > 0
                    this.hubModel.add(HubModel(hdx, hid, productId, gatewayId, editable))
                }
            }

            when (listType) {
                "device" -> {
                    val queryDeviceList = String.format(getString(R.string.query_select_device_by_hdx), hdx)
                    sqLiteDatabase.rawQuery(queryDeviceList, null).use { sqLiteResult ->
                        deviceModel.clear()
                        while (sqLiteResult.moveToNext()) {
                            val ddx = sqLiteResult.getInt(sqLiteResult.getColumnIndex("ddx"))
                            val did = sqLiteResult.getString(sqLiteResult.getColumnIndex("did"))
                            val type = sqLiteResult.getString(sqLiteResult.getColumnIndex("type"))
                            val name = sqLiteResult.getString(sqLiteResult.getColumnIndex("name"))
                            val contents = sqLiteResult.getString(sqLiteResult.getColumnIndex("contents"))
                            val jsonContents = JSONObject(contents)
                            val connectivity = sqLiteResult.getString(sqLiteResult.getColumnIndex("connectivity"))
                            val sequence = sqLiteResult.getInt(sqLiteResult.getColumnIndex("sequence"))
                            val addOn = sqLiteResult.getString(sqLiteResult.getColumnIndex("addOn"))
                            // The model gets this.hdx, the account's hub index, rather than a
                            // column of the row; hid, did and address are read straight from the
                            // cursor.
                            this.deviceModel.add(DeviceModel(ddx, this.hdx, sqLiteResult.getString(sqLiteResult.getColumnIndex("hid")), sqLiteResult.getString(sqLiteResult.getColumnIndex("did")),
                                    sqLiteResult.getString(sqLiteResult.getColumnIndex("address")), type, name, jsonContents.toString(), connectivity, sequence, addOn))

                            // The hub itself is shown as the static header item above the list
                            if (type.contains("hub") == true) {
                                // Decides whether the add button opens the add sheet or the
                                // failure dialog.
                                this.hubConnected = (connectivity == "online")

                                findViewById<TextView>(R.id.staticName).text = name
                                if (type.contains("bulb") == true || type.contains("roomlight") == true) {
                                    // Brightness is scaled with 255 as full: a stored 128 gives
                                    // 128 / 255 * 100 = 50.2, rounded to 50%.
                                    findViewById<TextView>(R.id.staticSubtitle).text = String.format("%d%%", (jsonContents.getInt("brightness").toFloat() / 0xff * 100).roundToInt())

                                    val colors = jsonContents.getString("color").split(",")

                                    // hsv holds hue in degrees, saturation and value. Types 1 and
                                    // 2 fix the hue at 45 degrees and the value at full; type 2
                                    // takes saturation as the second colour part's share of the
                                    // first two, so "5,15" gives 15 / 20 = 0.75; type 3 converts
                                    // three parts as RGB. Any other type leaves all zeros, which
                                    // HSVToColor turns into black.
                                    val hsv = FloatArray(3)
                                    if (jsonContents.getInt("colorType") == 1) {
                                        hsv[0] = 45f
                                        hsv[1] = 255f
                                        hsv[2] = 1f
                                    } else if (jsonContents.getInt("colorType") == 2) {
                                        hsv[0] = 45f
                                        hsv[1] = colors[1].toFloat() / (colors[1].toFloat() + colors[0].toFloat())
                                        hsv[2] = 1f
                                    } else if (jsonContents.getInt("colorType") == 3) {
                                        Color.RGBToHSV(colors[0].toInt(), colors[1].toInt(), colors[2].toInt(), hsv)
                                    }
                                    // SRC_IN keeps the swatch image's shape and replaces its
                                    // colour with the computed one.
                                    findViewById<ImageView>(R.id.staticColor).setColorFilter(Color.HSVToColor(hsv), PorterDuff.Mode.SRC_IN)

                                    // The header icon is chosen in three steps: online or not,
                                    // then power "on" or not, then whether addOn is exactly the
                                    // text "{}", which picks the plain icon over the switch
                                    // variant.
                                    if (connectivity == "online") {
                                        if (jsonContents.getString("power") == "on") {
                                            if (type.contains("bulb") == true) {
                                                if (addOn == "{}") {
                                                    findViewById<ImageView>(R.id.staticIcon).setBackground(ContextCompat.getDrawable(this, R.drawable.icon_bulb_on))
                                                } else {
                                                    findViewById<ImageView>(R.id.staticIcon).setBackground(ContextCompat.getDrawable(this, R.drawable.icon_bulb_switch_on))
                                                }
                                            } else if (type.contains("roomlight") == true) {
                                                if (addOn == "{}") {
                                                    findViewById<ImageView>(R.id.staticIcon).setBackground(ContextCompat.getDrawable(this, R.drawable.icon_roomlight_on))
                                                } else {
                                                    findViewById<ImageView>(R.id.staticIcon).setBackground(ContextCompat.getDrawable(this, R.drawable.icon_roomlight_switch_on))
                                                }
                                            }
                                        } else {
                                            if (type.contains("bulb") == true) {
                                                if (addOn == "{}") {
                                                    findViewById<ImageView>(R.id.staticIcon).setBackground(ContextCompat.getDrawable(this, R.drawable.icon_bulb_off))
                                                } else {
                                                    findViewById<ImageView>(R.id.staticIcon).setBackground(ContextCompat.getDrawable(this, R.drawable.icon_bulb_switch_off))
                                                }
                                            } else if (type.contains("roomlight") == true) {
                                                if (addOn == "{}") {
                                                    findViewById<ImageView>(R.id.staticIcon).setBackground(ContextCompat.getDrawable(this, R.drawable.icon_roomlight_off))
                                                } else {
                                                    findViewById<ImageView>(R.id.staticIcon).setBackground(ContextCompat.getDrawable(this, R.drawable.icon_roomlight_switch_off))
                                                }
                                            }
                                        }
                                        // Online rows use color5 text and show the subtitle; the
                                        // swatch only appears for colour types 2 and 3.
                                        findViewById<TextView>(R.id.staticName).setTextColor(ContextCompat.getColor(this, R.color.color5))
                                        findViewById<LinearLayout>(R.id.staticSubtitleCon).visibility = View.VISIBLE
                                        if (jsonContents.getInt("colorType") == 2 || jsonContents.getInt("colorType") == 3) {
                                            findViewById<FrameLayout>(R.id.staticColorCon).visibility = View.VISIBLE
                                        } else {
                                            findViewById<FrameLayout>(R.id.staticColorCon).visibility = View.GONE
                                        }

                                        // The update badge shows when the contents or the parsed
                                        // add-on object carries isZigbeeUpdatable true; addOn is
                                        // only parsed when it is not "{}".
                                        if (jsonContents.has("isZigbeeUpdatable") && jsonContents.getBoolean("isZigbeeUpdatable") == true) {
                                            findViewById<ImageView>(R.id.staticUpdatable).visibility = View.VISIBLE
                                        } else if(addOn != "{}") {
                                            val jsonAddOn = JSONObject(addOn)
                                            if(jsonAddOn.has("isZigbeeUpdatable") && jsonAddOn.getBoolean("isZigbeeUpdatable") == true) {
                                                findViewById<ImageView>(R.id.staticUpdatable).visibility = View.VISIBLE
                                            } else {
                                                findViewById<ImageView>(R.id.staticUpdatable).visibility = View.GONE
                                            }
                                        } else {
                                            findViewById<ImageView>(R.id.staticUpdatable).visibility = View.GONE
                                        }
                                    } else {
                                        // Offline rows get the offline icon and color7 text, and
                                        // hide the subtitle, swatch and update badge whatever the
                                        // contents say.
                                        if (type.contains("bulb") == true) {
                                            if (addOn == "{}") {
                                                findViewById<ImageView>(R.id.staticIcon).setBackground(ContextCompat.getDrawable(this, R.drawable.icon_bulb_offline))
                                            } else {
                                                findViewById<ImageView>(R.id.staticIcon).setBackground(ContextCompat.getDrawable(this, R.drawable.icon_bulb_switch_offline))
                                            }
                                        } else if (type.contains("roomlight") == true) {
                                            if (addOn == "{}") {
                                                findViewById<ImageView>(R.id.staticIcon).setBackground(ContextCompat.getDrawable(this, R.drawable.icon_roomlight_offline))
                                            } else {
                                                findViewById<ImageView>(R.id.staticIcon).setBackground(ContextCompat.getDrawable(this, R.drawable.icon_roomlight_switch_offline))
                                            }
                                        }
                                        findViewById<TextView>(R.id.staticName).setTextColor(ContextCompat.getColor(this, R.color.color7))
                                        findViewById<LinearLayout>(R.id.staticSubtitleCon).visibility = View.GONE
                                        findViewById<FrameLayout>(R.id.staticColorCon).visibility = View.GONE
                                        findViewById<ImageView>(R.id.staticUpdatable).visibility = View.GONE
                                    }
                                }
                                // In edit mode a tap opens the hub rename dialog; otherwise only
                                // bulb or roomlight hubs open the light detail screen and other
                                // hub types ignore the tap.
                                findViewById<LinearLayout>(R.id.staticItem).setOnClickListener {
                                    if (editListAdapter.editable) {
                                        renameHubDialog = RenameHubDialog(this, ddx, did, name)
                                        val dialogWindow = renameHubDialog.window
                                        dialogWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                                        renameHubDialog.ownerActivity = this
                                        if (!renameHubDialog.isShowing) renameHubDialog.show()
                                    } else if (type.contains("bulb") == true || type.contains("roomlight") == true) {
                                        val intent = Intent(this, LightDetailActivity::class.java)
                                        intent.putExtra("hdx", hdx)
                                        intent.putExtra("ddx", ddx)
                                        // The header passes true for hub, while adapter rows pass
                                        // false.
                                        intent.putExtra("hub", true)
                                        // Request code 0; the answer comes back through
                                        // onActivityResult, which looks only at the result code.
                                        startActivityForResult(intent, 0)
                                    }
                                }

                                // Returning true consumes the long press in edit mode; outside it
                                // false lets the press go on to normal handling.
                                findViewById<LinearLayout>(R.id.staticItem).setOnLongClickListener {
                                    if (editListAdapter.editable) {
                                        deleteHubDialog = DeleteHubDialog(this, did, name)
                                        val dialogWindow = deleteHubDialog.window
                                        dialogWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                                        deleteHubDialog.ownerActivity = this
                                        if (!deleteHubDialog.isShowing) deleteHubDialog.show()
                                        true
                                    } else {
                                        false
                                    }
                                }
                            }
                        }
                        // Height fits every row and its divider except the header item
                        findViewById<RecyclerView>(R.id.recyclerView).layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                (deviceModel.size - 1) * (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 82f, resources.displayMetrics).toInt() + (divider.drawable?.intrinsicHeight ?: 0)))
                    }
                }
                "group" -> {
                    // Every group for the hub goes into lightsGroupModel, but only the
                    // non-deletable one also fills the static header.
                    val queryLightsGroupList = String.format(getString(R.string.query_select_lights_group_by_hdx), hdx)
                    sqLiteDatabase.rawQuery(queryLightsGroupList, null).use { sqLiteResult ->
                        lightsGroupModel.clear()
                        while (sqLiteResult.moveToNext()) {
                            val gdx = sqLiteResult.getInt(sqLiteResult.getColumnIndex("gdx"))
                            val gid = sqLiteResult.getString(sqLiteResult.getColumnIndex("gid"))
                            val name = sqLiteResult.getString(sqLiteResult.getColumnIndex("name"))
                            // didList is wrapped the same way as hdxList so a bare array string
                            // parses; its length becomes the light count in the subtitle.
                            val contents = "{data:${sqLiteResult.getString(sqLiteResult.getColumnIndex("didList"))}}"
                            val didList = (JSONObject(JSONTokener(contents)).get("data")) as JSONArray
                            val connectivity = sqLiteResult.getString(sqLiteResult.getColumnIndex("connectivity"))
                            val addOn = sqLiteResult.getString(sqLiteResult.getColumnIndex("addOn"))
                            // Stored as an integer flag; zero marks the header group.
                            val deletable = sqLiteResult.getInt(sqLiteResult.getColumnIndex("deletable")) > 0
                            lightsGroupModel.add(LightsGroupModel(gdx, hdx, gid, sqLiteResult.getString(sqLiteResult.getColumnIndex("address")),
                                    sqLiteResult.getString(sqLiteResult.getColumnIndex("name")), didList.toString(), sqLiteResult.getString(sqLiteResult.getColumnIndex("contents")),
                                    connectivity, sqLiteResult.getInt(sqLiteResult.getColumnIndex("sequence")), addOn, deletable))

                            // Only the non-deletable "all lights" group is shown as the static header item
                            if (deletable)
                                continue

                            // A stored name of "all" is replaced with the localized all-lights
                            // label; any other name is shown as stored.
                            findViewById<TextView>(R.id.staticName).text = if (name == "all") {
                                getString(R.string.all_lights)
                            } else
                                name
                            // While online, only the add-on branch sets the update badge, reading
                            // isZigbeeUpdatable from the parsed add-on.
                            if (connectivity == "online") {
                                if (addOn == "{}") {
                                    findViewById<ImageView>(R.id.staticIcon).setBackground(ContextCompat.getDrawable(this, R.drawable.icon_all_group))
                                } else {
                                    findViewById<ImageView>(R.id.staticIcon).setBackground(ContextCompat.getDrawable(this, R.drawable.icon_all_group_switch))

                                    val jsonAddOn = JSONObject(addOn)
                                    if (jsonAddOn.has("isZigbeeUpdatable") && jsonAddOn.getBoolean("isZigbeeUpdatable")) {
                                        findViewById<ImageView>(R.id.staticUpdatable).visibility = View.VISIBLE
                                    } else {
                                        findViewById<ImageView>(R.id.staticUpdatable).visibility = View.GONE
                                    }
                                }

                                findViewById<TextView>(R.id.staticName).setTextColor(ContextCompat.getColor(this, R.color.color5))
                                findViewById<LinearLayout>(R.id.staticSubtitleCon).visibility = View.VISIBLE
                            } else {
                                if (addOn == "{}") {
                                    findViewById<ImageView>(R.id.staticIcon).setBackground(ContextCompat.getDrawable(this, R.drawable.icon_all_group_offline))
                                } else {
                                    findViewById<ImageView>(R.id.staticIcon).setBackground(ContextCompat.getDrawable(this, R.drawable.icon_all_group_switch_offline))
                                }
                                findViewById<TextView>(R.id.staticName).setTextColor(ContextCompat.getColor(this, R.color.color7))
                                findViewById<LinearLayout>(R.id.staticSubtitleCon).visibility = View.GONE

                                findViewById<ImageView>(R.id.staticUpdatable).visibility = View.GONE
                            }

                            // count_lights is a format string filled with the number of entries in
                            // didList, so three ids read as a count of three.
                            findViewById<TextView>(R.id.staticSubtitle).text = String.format(getString(R.string.count_lights), didList.length())
                            // Outside edit mode a tap opens the group detail screen with all =
                            // true; in edit mode the tap is ignored.
                            findViewById<LinearLayout>(R.id.staticItem).setOnClickListener {
                                if (!editListAdapter.editable) {
                                    val intent = Intent(this, LightsGroupDetailActivity::class.java)
                                    intent.putExtra("hdx", hdx)
                                    intent.putExtra("gdx", gdx)
                                    intent.putExtra("all", true)
                                    intent.putExtra("gid", gid)
                                    intent.putExtra("groupName", name)
                                    startActivityForResult(intent, 0)
                                }
                            }
                            // In edit mode a long press shows a toast that the group cannot be
                            // deleted and consumes the event.
                            findViewById<LinearLayout>(R.id.staticItem).setOnLongClickListener {
                                if (editListAdapter.editable == true) {
                                    Toast.makeText(this, getString(R.string.toast_add_group_all_delete_fail), Toast.LENGTH_SHORT).show()

                                    return@setOnLongClickListener true
                                } else {
                                    return@setOnLongClickListener false
                                }
                            }
                        }
                        // Height fits every row and its divider except the header item
                        findViewById<RecyclerView>(R.id.recyclerView).layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                (lightsGroupModel.size - 1) * (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 82f, resources.displayMetrics).toInt() + (divider.drawable?.intrinsicHeight ?: 0)))
                    }
                }
            }
        } catch (sqlException: SQLException) {
            // Only SQLException is caught; after one, the check below still runs on whatever the
            // lists hold by then.
            sqlException.printStackTrace()
        }

        // With no hub row there is nothing to list and the screen closes; otherwise every row is
        // rebound from the refilled lists.
        if (hubModel.size <= 0) {
            finish()
        } else {
            editListAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Marks the server load as unfinished and shows the blocking spinner, then hands an
     * EditListActivityRefreshByServer built on this activity to RecipeApplication.refreshToken.
     */
    fun refreshByServer() {
        getServerFinished = false
        showInfinityProgress()
        RecipeApplication.refreshToken(EditListActivityRefreshByServer(this))
    }

    /**
     * May be called off the main thread, so the work is posted with runOnUiThread. The dialog is
     * created once, skipped while the activity is finishing or the dialog is already up, and made
     * non-cancelable so back cannot close it.
     */
    fun showInfinityProgress() {
        runOnUiThread {
            if (!this::progressDialog.isInitialized) this.progressDialog = ProgressDialog(this)
            if (this.isFinishing || this.progressDialog.isShowing)
                return@runOnUiThread

            val dialogWindow = this.progressDialog.window
            dialogWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            this.progressDialog.ownerActivity = this
            this.progressDialog.setCancelable(false)
            this.progressDialog.show()
        }
    }

    /**
     * Also posted to the UI thread; a call before the dialog exists or while it is hidden does
     * nothing.
     */
    fun dismissInfinityProgress() {
        runOnUiThread {
            if (this::progressDialog.isInitialized && this.progressDialog.isShowing) {
                this.progressDialog.dismiss()
            }
        }
    }

    /**
     * Runs on first start and on each return from a launched screen, so changes made there show
     * up. The database pass comes first so the list fills before the server refresh starts.
     */
    override fun onResume() {
        super.onResume()

        refreshByDatabase()
        refreshByServer()
    }

    /**
     * Sets up the views and listeners once and builds the adapter last, after listType and hdx are
     * known; the data itself is loaded in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Slides in from the right; finish plays the mirrored pair.
        overridePendingTransition(R.anim.from_right, R.anim.to_left)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_list)

        val bundle = intent.extras
        if (bundle != null) {
            hdx = bundle.getInt("hdx", 0)
            hubId = bundle.getString("hubId", "")
            productId = bundle.getInt("productId", -1)
            gatewayId = bundle.getInt("gatewayId", -1)
            // toString turns a missing "type" extra into the text "null", which matches neither
            // list type. With no extras at all listType stays uninitialized and its first read
            // below throws.
            listType = bundle.getString("type").toString()
        }

        sqLiteManager = SQLiteManager(this)
        // The same writable handle serves the reads in refreshByDatabase and the adapter's
        // updates.
        sqLiteDatabase = sqLiteManager.writableDatabase

        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Titles for normal mode; the edit toggle and onBackPressed switch between these and the
        // edit-mode strings.
        when (listType) {
            "device" -> {
                findViewById<TextView>(R.id.titleText).text = getString(R.string.all_devices)
                findViewById<TextView>(R.id.titleText_2).text = getString(R.string.message_all_devices_1)
            }
            "group" -> {
                findViewById<TextView>(R.id.titleText).text = getString(R.string.lights_group)
                findViewById<TextView>(R.id.titleText_2).text = getString(R.string.message_lights_group_1)
            }
        }

        findViewById<FrameLayout>(R.id.back).setOnClickListener { finish() }

        // Edit mode is kept in the label text itself: the edit string means normal mode and the
        // complete string means edit mode. The steps to leave edit mode are repeated in
        // onBackPressed and must change together with these.
        findViewById<FrameLayout>(R.id.editCon).setOnClickListener {
            if (findViewById<TextView>(R.id.edit).text.toString() == getString(R.string.edit)) {
                when (listType) {
                    "device" -> {
                        findViewById<TextView>(R.id.titleText).text = getString(R.string.edit_all_devices)
                        findViewById<TextView>(R.id.titleText_2).text = getString(R.string.message_all_devices_2)
                    }
                    "group" -> {
                        findViewById<TextView>(R.id.titleText).text = getString(R.string.edit_lights_group)
                        findViewById<TextView>(R.id.titleText_2).text = getString(R.string.message_lights_group_2)
                    }
                }
                findViewById<TextView>(R.id.edit).text = getString(R.string.complete)
                // While editing, the add button is hidden and the header's right icon shows the
                // disabled list image.
                findViewById<FrameLayout>(R.id.add).visibility = View.GONE
                findViewById<ImageView>(R.id.lightsGroupStaticRightIcon).setBackground(ContextCompat.getDrawable(this, R.drawable.icon_list_disable))

                // Setting the flag alone redraws nothing; notifyDataSetChanged rebinds every row
                // so each picks up the drag handle and the rename listener.
                editListAdapter.editable = true
                editListAdapter.notifyDataSetChanged()
            } else if (findViewById<TextView>(R.id.edit).text.toString() == getString(R.string.complete)) {
                when (listType) {
                    "device" -> {
                        findViewById<TextView>(R.id.titleText).text = getString(R.string.all_devices)
                        findViewById<TextView>(R.id.titleText_2).text = getString(R.string.message_all_devices_1)
                    }
                    "group" -> {
                        findViewById<TextView>(R.id.titleText).text = getString(R.string.lights_group)
                        findViewById<TextView>(R.id.titleText_2).text = getString(R.string.message_lights_group_1)
                    }
                }
                findViewById<TextView>(R.id.edit).text = getString(R.string.edit)
                findViewById<FrameLayout>(R.id.add).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.lightsGroupStaticRightIcon).setBackground(ContextCompat.getDrawable(this, R.drawable.icon_right))

                editListAdapter.editable = false
                editListAdapter.notifyDataSetChanged()
            }
        }

        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark)
        // The spinner ends 30dp from the top; true scales it in as it appears.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setProgressViewOffset(true, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt())
        // The swipe spinner is cleared at once and the blocking progress dialog from
        // refreshByServer is shown instead.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            refreshByServer()
        }
        // Pull-to-refresh is enabled only while the scroll view is at the top, so swiping down
        // lower in the list scrolls it instead. On API 23 and up the scroll view's listener
        // supplies scrollY; earlier versions read scrollY from the view on each scroll event of
        // the view tree.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<TopFadeEdgeScrollView>(R.id.scrollView).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
                if (scrollY == 0) {
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isEnabled = true
                } else if (findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isEnabled == true) {
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isEnabled = false
                }
            })
        } else {
            findViewById<TopFadeEdgeScrollView>(R.id.scrollView).viewTreeObserver
                .addOnScrollChangedListener {
                    if (findViewById<TopFadeEdgeScrollView>(R.id.scrollView).scrollY == 0) {
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isEnabled = true
                    } else if (findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isEnabled == true) {
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isEnabled = false
                    }
                }
        }

        // Device lists need an online hub: with hubConnected false the failure dialog opens
        // instead of the add sheet. Group lists always open the group-name dialog. Each dialog is
        // built on its first tap and reused.
        findViewById<FrameLayout>(R.id.add).setOnClickListener {
            when (listType) {
                "device" -> {
                    if (this.hubConnected) {
                        if (!this::addDialog.isInitialized) this.addDialog = AddDialog(this)
                        if (addDialog.isShowing == false) {
                            val dialogWindow = addDialog.window
                            dialogWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                            addDialog.ownerActivity = this
                            addDialog.show()
                        }
                    } else {
                        if (!this::oneButtonDialog.isInitialized) oneButtonDialog = OneButtonDialog(this, getString(R.string.toast_add_fail))
                        if (oneButtonDialog.isShowing == false) {
                            val dialogWindow = oneButtonDialog.window
                            dialogWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                            oneButtonDialog.ownerActivity = this
                            oneButtonDialog.show()
                        }
                    }
                }
                "group" -> {
                    if (!this::addGroupDialog.isInitialized) this.addGroupDialog = AddGroupDialog(this)
                    if (addGroupDialog.isShowing == false) {
                        val dialogWindow = addGroupDialog.window
                        dialogWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        addGroupDialog.ownerActivity = this
                        addGroupDialog.show()
                    }
                }
            }
        }

        // CHANGING makes this container animate size changes of its children, not only additions
        // and removals.
        val recyclerViewCon = findViewById<LinearLayout>(R.id.recyclerViewCon)
        val layoutTransition = LayoutTransition()
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        recyclerViewCon.layoutTransition = layoutTransition

        // The same divider whose height refreshByDatabase adds to each row.
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(divider)
        // Scrolling is left to the outer scroll view, which is why refreshByDatabase sets the list
        // height explicitly.
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        // The adapter gets the value hdx has now, from the extras; later changes by
        // refreshByDatabase do not reach it. The model lists are passed by reference and stay
        // shared.
        editListAdapter = EditListAdapter(this, hdx, listType, lightsGroupModel, deviceModel)

        // Drag steps are reported to the adapter, which implements OnItemMoveListener.
        val callback = EditTouchHelperCallback(editListAdapter)
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.recyclerView))

        // The adapter asks for a drag when its handle is touched in edit mode, and this forwards
        // the request to the helper, since the callback turns long-press dragging off.
        editListAdapter.onStartDragListener(object : EditListAdapter.OnStartDragListener {
            override fun onStartDrag(viewHolder: EditListAdapter.ViewHolder) {
                itemTouchHelper.startDrag(viewHolder)
            }
        })
        findViewById<RecyclerView>(R.id.recyclerView).adapter = editListAdapter
    }

    /**
     * In edit mode back only leaves edit mode, doing the same steps as the complete branch of the
     * edit toggle; otherwise the screen closes as usual.
     */
    override fun onBackPressed() {
        if (findViewById<TextView>(R.id.edit).text.toString() == getString(R.string.complete)) {
            when (listType) {
                "device" -> {
                    findViewById<TextView>(R.id.titleText).text = getString(R.string.all_devices)
                    findViewById<TextView>(R.id.titleText_2).text = getString(R.string.message_all_devices_1)
                }
                "group" -> {
                    findViewById<TextView>(R.id.titleText).text = getString(R.string.lights_group)
                    findViewById<TextView>(R.id.titleText_2).text = getString(R.string.message_lights_group_1)
                }
            }
            findViewById<TextView>(R.id.edit).text = getString(R.string.edit)
            findViewById<FrameLayout>(R.id.add).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.lightsGroupStaticRightIcon).setBackground(ContextCompat.getDrawable(this, R.drawable.icon_right))

            editListAdapter.editable = false
            editListAdapter.notifyDataSetChanged()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Binds model entries from index 1 on, reading the same lists the activity fills, and owns the
     * rename and delete dialogs for its rows. Its editable flag, set by the activity, switches
     * each row between opening a detail screen and offering drag and rename. Drag steps arrive
     * through onItemMove, which updates the lists and the database together.
     */
    class EditListAdapter(context: Context, var hdx: Int, var listType: String, var lightsGroupModel: MutableList<LightsGroupModel>, var deviceModel: MutableList<DeviceModel>) : RecyclerView.Adapter<EditListAdapter.ViewHolder>(), EditTouchHelperCallback.OnItemMoveListener {

        var context: Context

        private lateinit var deleteDialog: DeleteDialog
        private lateinit var renameDialog: RenameDialog
        lateinit var needToInitialDialog: NeedToInitialDialog

        /**
         * Read at bind time for the click and touch listeners, but at press time inside the
         * long-click listener, so only the former need a rebind after a toggle.
         */
        var editable = false

        /**
         * The context passed in must be an EditListActivity, or this cast throws when the adapter
         * is created.
         */
        val editListActivity = context as EditListActivity
        var editListAdapter: EditListAdapter = this

        /**
         * Must be set before any row is dragged; the touch listener unwraps it with !!.
         */
        private var onStartDragListener: OnStartDragListener? = null
        fun onStartDragListener(onStartDragListener: OnStartDragListener) {
            this.onStartDragListener = onStartDragListener
        }

        /**
         * Lets the activity start a drag with its ItemTouchHelper, which the adapter does not
         * hold.
         */
        interface OnStartDragListener {
            fun onStartDrag(viewHolder: ViewHolder)
        }

        /**
         * Every view is looked up once and unwrapped with !!, so the row layout must contain each
         * of these ids.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var icon = itemView.findViewById<ImageView>(R.id.icon)!!
            var updatable = itemView.findViewById<ImageView>(R.id.updatable)!!
            var name = itemView.findViewById<TextView>(R.id.name)!!
            var subtitleCon = itemView.findViewById<LinearLayout>(R.id.subtitleCon)!!
            var subtitle = itemView.findViewById<TextView>(R.id.subtitle)!!
            var colorCon = itemView.findViewById<FrameLayout>(R.id.colorCon)!!
            var color = itemView.findViewById<ImageView>(R.id.color)!!
            var rightIconCon = itemView.findViewById<FrameLayout>(R.id.rightIconCon)!!
            var rightIcon = itemView.findViewById<ImageView>(R.id.rightIcon)!!
        }

        init {
            this.context = context
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Device and group rows share this one row layout.
            val view = LayoutInflater.from(context).inflate(R.layout.item_edit_lights_group, parent, false)

            return ViewHolder(view)
        }

        // The first model entry is the static header item, so list rows start at index 1
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            when (listType) {
                "device" -> {
                    val type = deviceModel[position + 1].type
                    val contents = JSONObject(deviceModel[position + 1].contents)
                    val connectivity = deviceModel[position + 1].connectivity
                    val addOn = deviceModel[position + 1].addOn

                    holder.name.text = deviceModel[position + 1].name
                    // Bulbs and roomlights get the same brightness, colour and icon rules as the
                    // hub header in refreshByDatabase; other types only get an icon and, for ac, a
                    // temperature line.
                    if (type.contains("bulb") == true || type.contains("roomlight") == true) {
                        // Same 255-based scale: 255 shows 100% and 0 shows 0%.
                        holder.subtitle.text = String.format("%d%%", (contents.getInt("brightness").toFloat() / 0xff * 100).roundToInt())

                        val colors = contents.getString("color").split(",")

                        val hsv = FloatArray(3)
                        if (contents.getInt("colorType") == 1) {
                            hsv[0] = 45f
                            hsv[1] = 255f
                            hsv[2] = 1f
                        } else if (contents.getInt("colorType") == 2) {
                            hsv[0] = 45f
                            hsv[1] = colors[1].toFloat() / (colors[1].toFloat() + colors[0].toFloat())
                            hsv[2] = 1f
                        } else if (contents.getInt("colorType") == 3) {
                            Color.RGBToHSV(colors[0].toInt(), colors[1].toInt(), colors[2].toInt(), hsv)
                        }
                        holder.color.setColorFilter(Color.HSVToColor(hsv), PorterDuff.Mode.SRC_IN)

                        if (connectivity == "online") {
                            if (contents.getString("power") == "on") {
                                if (type.contains("bulb") == true) {
                                    if (addOn == "{}") {
                                        holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_bulb_on))
                                    } else {
                                        holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_bulb_switch_on))
                                    }
                                } else if (type.contains("roomlight") == true) {
                                    if (addOn == "{}") {
                                        holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_roomlight_on))
                                    } else {
                                        holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_roomlight_switch_on))
                                    }
                                }
                            } else {
                                if (type.contains("bulb") == true) {
                                    if(addOn == "{}") {
                                        holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_bulb_off))
                                    } else {
                                        holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_bulb_switch_off))
                                    }
                                } else if (type.contains("roomlight") == true) {
                                    if (addOn == "{}") {
                                        holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_roomlight_off))
                                    } else {
                                        holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_roomlight_switch_off))
                                    }
                                }
                            }
                            holder.name.setTextColor(ContextCompat.getColor(context, R.color.color5))
                            holder.subtitleCon.visibility = View.VISIBLE
                            if (contents.getInt("colorType") == 2 || contents.getInt("colorType") == 3) {
                                holder.colorCon.visibility = View.VISIBLE
                            } else {
                                holder.colorCon.visibility = View.GONE
                            }

                            if (contents.has("isZigbeeUpdatable") && contents.getBoolean("isZigbeeUpdatable") == true) {
                                holder.updatable.visibility = View.VISIBLE
                            } else if(addOn != "{}") {
                                val jsonAddOn = JSONObject(addOn)
                                if(jsonAddOn.has("isZigbeeUpdatable") && jsonAddOn.getBoolean("isZigbeeUpdatable") == true) {
                                    holder.updatable.visibility = View.VISIBLE
                                } else {
                                    holder.updatable.visibility = View.GONE
                                }
                            } else {
                                holder.updatable.visibility = View.GONE
                            }
                        } else {
                            if (type.contains("bulb") == true) {
                                if (addOn == "{}") {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_bulb_offline))
                                } else {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_bulb_switch_offline))
                                }
                            } else if (type.contains("roomlight") == true) {
                                if (addOn == "{}") {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_roomlight_offline))
                                } else {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_roomlight_switch_offline))
                                }
                            }
                            holder.name.setTextColor(ContextCompat.getColor(context, R.color.color7))
                            holder.subtitleCon.visibility = View.GONE
                            holder.colorCon.visibility = View.GONE

                            holder.updatable.visibility = View.GONE
                        }
                    } else {
                        // Non-light rows hide the update badge, and their name colour follows
                        // connectivity alone.
                        if (connectivity == "online") {
                            holder.name.setTextColor(ContextCompat.getColor(context, R.color.color5))
                        } else {
                            holder.name.setTextColor(ContextCompat.getColor(context, R.color.color7))
                        }

                        holder.updatable.visibility = View.GONE

                        // The substring checks run in order and the first match wins; "vacuum"
                        // also contains "ac", so the vacuum branch must stay ahead of the ac one.
                        if (type.contains("humid") == true) {
                            if (connectivity == "online") {
                                if (addOn == "{}") {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_humid))
                                } else {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_humid_plug))
                                }
                            } else {
                                if (addOn == "{}") {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_humid_offline))
                                } else {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_humid_plug_offline))
                                }
                            }
                            holder.subtitleCon.visibility = View.GONE
                        } else if (type.contains("airpurifier") == true) {
                            if (connectivity == "online") {
                                if (addOn == "{}") {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_airpurifier))
                                } else {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_airpurifier_plug))
                                }
                            } else {
                                if (addOn == "{}") {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_airpurifier_offline))
                                } else {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_airpurifier_plug_offline))
                                }
                            }
                            holder.subtitleCon.visibility = View.GONE
                        } else if (type.contains("vacuum") == true) {
                            if (connectivity == "online") {
                                if (addOn == "{}") {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_vacuum))
                                } else {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_vacuum_plug))
                                }
                            } else {
                                if (addOn == "{}") {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_vacuum_offline))
                                } else {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_vacuum_plug_offline))
                                }
                            }
                            holder.subtitleCon.visibility = View.GONE
                        } else if (type.contains("blind") == true) {
                            if (connectivity == "online") {
                                holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_blind))
                            } else {
                                holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_blind_offline))
                            }
                            holder.subtitleCon.visibility = View.GONE
                        } else if (type.contains("fan") == true) {
                            if (connectivity == "online") {
                                if (addOn == "{}") {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_fan))
                                } else {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_fan_plug))
                                }
                            } else {
                                if (addOn == "{}") {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_fan_offline))
                                } else {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_fan_plug_offline))
                                }
                            }
                            holder.subtitleCon.visibility = View.GONE
                        } else if (type.contains("settopbox") == true) {
                            if (connectivity == "online") {
                                if (addOn == "{}") {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_settopbox))
                                } else {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_settopbox_plug))
                                }
                            } else {
                                if (addOn == "{}") {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_settopbox_offline))
                                } else {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_settopbox_plug_offline))
                                }
                            }
                            holder.subtitleCon.visibility = View.GONE
                        } else if (type.contains("ac") == true) {
                            if (connectivity == "online") {
                                if (addOn == "{}") {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_ac))
                                } else {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_ac_plug))
                                }
                                // An online ac shows its target temperature only when contents has
                                // one; 24 renders as the label, a space, then 24°C.
                                if(contents.has("temperature") == true) {
                                    holder.subtitle.text = "${context.getString(R.string.wanted_temperature)} ${contents.getInt("temperature")}\u00B0C"
                                    holder.subtitleCon.visibility = View.VISIBLE
                                } else {
                                    holder.subtitleCon.visibility = View.GONE
                                }
                            } else {
                                if (addOn == "{}") {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_ac_offline))
                                } else {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_ac_plug_offline))
                                }
                                holder.subtitleCon.visibility = View.GONE
                            }
                        } else if (type.contains("projector") == true) {
                            if (connectivity == "online") {
                                if (addOn == "{}") {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_projector))
                                } else {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_projector_plug))
                                }
                            } else {
                                if (addOn == "{}") {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_projector_offline))
                                } else {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_projector_plug_offline))
                                }
                            }
                            holder.subtitleCon.visibility = View.GONE
                        } else if (type.contains("tv") == true) {
                            if (connectivity == "online") {
                                if (addOn == "{}") {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_tv))
                                } else {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_tv_plug))
                                }
                            } else {
                                if (addOn == "{}") {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_tv_offline))
                                } else {
                                    holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_tv_plug_offline))
                                }
                            }
                            holder.subtitleCon.visibility = View.GONE
                        }
                    }
                }
                "group" -> {
                    val connectivity = lightsGroupModel[position + 1].connectivity
                    val addOn = lightsGroupModel[position + 1].addOn

                    holder.name.text = lightsGroupModel[position + 1].name
                    // Parsed in the same wrapped way as in refreshByDatabase; the array's length
                    // is the light count.
                    val didList = (JSONObject(JSONTokener("{data:${lightsGroupModel[position + 1].didList}}")).get("data")) as JSONArray
                    if (connectivity == "online") {
                        if (addOn == "{}") {
                            holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_group))

                            holder.updatable.visibility = View.GONE
                        } else {
                            holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_group_switch))

                            val jsonAddOn = JSONObject(addOn)
                            if(jsonAddOn.has("isZigbeeUpdatable") && jsonAddOn.getBoolean("isZigbeeUpdatable")) {
                                holder.updatable.visibility = View.VISIBLE
                            } else {
                                holder.updatable.visibility = View.GONE
                            }
                        }
                        holder.name.setTextColor(ContextCompat.getColor(context, R.color.color5))
                        holder.subtitleCon.visibility = View.VISIBLE
                    } else {
                        if(addOn == "{}") {
                            holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_group_offline))
                        } else {
                            holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_group_switch_offline))
                        }
                        holder.updatable.visibility = View.GONE
                        holder.name.setTextColor(ContextCompat.getColor(context, R.color.color7))
                        holder.subtitleCon.visibility = View.GONE
                    }
                    holder.subtitle.text = String.format(context.getString(R.string.count_lights), didList.length())
                }
            }

            // Listeners are reassigned on every bind so they match the editable value at that
            // moment.
            if (editable) {
                // Dragging starts only from the right icon, on the first touch; returning false
                // leaves the event to the view's own handling.
                holder.rightIconCon.setOnTouchListener { _: View?, event: MotionEvent ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        onStartDragListener!!.onStartDrag(holder)
                    }
                    false
                }
                holder.rightIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_list))
                holder.itemView.setOnClickListener {
                    // bindingAdapterPosition is read at tap time, so the index is still right
                    // after rows have moved; adding 1 skips the header entry.
                    renameDialog = RenameDialog(context, holder.bindingAdapterPosition + 1)
                    val dialogWindow = renameDialog.window
                    dialogWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    renameDialog.ownerActivity = editListActivity
                    if (renameDialog.isShowing == false) renameDialog.show()
                }
            } else {
                // Removing the touch listener takes away the drag handle outside edit mode.
                holder.rightIconCon.setOnTouchListener(null)
                holder.rightIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.icon_right))
                holder.itemView.setOnClickListener {
                    when (listType) {
                        "device" -> {
                            // Lights open the light detail screen with hub = false; other types
                            // map to an appliance screen in the same first-match order as the
                            // icons, and a type with no match does nothing.
                            val device = deviceModel[holder.bindingAdapterPosition + 1]
                            if(device.type.contains("bulb") == true || device.type.contains("roomlight") == true) {
                                val intent = Intent(context, LightDetailActivity::class.java)
                                intent.putExtra("hdx", hdx)
                                intent.putExtra("ddx", device.ddx)
                                intent.putExtra("hub", false)
                                editListActivity.startActivityForResult(intent, 0)
                            } else {
                                val intent = when {
                                    device.type.contains("humid") == true -> Intent(context, ApplianceHumidActivity::class.java)
                                    device.type.contains("airpurifier") == true -> Intent(context, ApplianceAirpurifierActivity::class.java)
                                    device.type.contains("vacuum") == true -> Intent(context, ApplianceVacuumActivity::class.java)
                                    device.type.contains("blind") == true -> Intent(context, ApplianceBlindActivity::class.java)
                                    device.type.contains("fan") == true -> Intent(context, ApplianceFanActivity::class.java)
                                    device.type.contains("settopbox") == true -> Intent(context, ApplianceSettopboxActivity::class.java)
                                    device.type.contains("ac") == true -> Intent(context, ApplianceAcActivity::class.java)
                                    device.type.contains("projector") == true -> Intent(context, ApplianceProjectorActivity::class.java)
                                    device.type.contains("tv") == true -> Intent(context, ApplianceTvActivity::class.java)
                                    else -> null
                                }
                                if (intent != null) {
                                    intent.putExtra("hdx", hdx)
                                    intent.putExtra("ddx", device.ddx)
                                    editListActivity.startActivityForResult(intent, 0)
                                }
                            }
                        }
                        "group" -> {
                            val group = lightsGroupModel[holder.bindingAdapterPosition + 1]
                            val intent = Intent(context, LightsGroupDetailActivity::class.java)
                            intent.putExtra("hdx", hdx)
                            intent.putExtra("gdx", group.gdx)
                            // all = false sets these groups apart from the header group, which
                            // passes true.
                            intent.putExtra("all", false)
                            intent.putExtra("gid", group.gid)
                            intent.putExtra("groupName", group.name)
                            editListActivity.startActivityForResult(intent, 0)
                        }
                    }
                }
            }

            // Decided at press time from editable; only in edit mode does a long press open the
            // delete dialog and get consumed.
            holder.itemView.setOnLongClickListener {
                return@setOnLongClickListener if (editable == true) {
                    deleteDialog = DeleteDialog(context, holder.bindingAdapterPosition + 1)
                    val dialogWindow = deleteDialog.window
                    dialogWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    deleteDialog.ownerActivity = editListActivity
                    if (deleteDialog.isShowing == false) deleteDialog.show()
                    true
                } else {
                    false
                }
            }
        }

        /**
         * One less than the list size because the header entry is not a row: five entries give
         * four rows.
         */
        override fun getItemCount(): Int {
            return when (listType) {
                "device" -> deviceModel.size - 1
                "group" -> lightsGroupModel.size - 1
                else -> 0
            }
        }

        /**
         * Receives model indexes, already shifted by one. It swaps the two entries and their
         * sequence values in memory, then the same two sequence values in the database for this
         * hub: a move from 2 to 3 turns the row with sequence 2 into 3 and the row with 3 into 2.
         * The update finds rows by sequence, so it hits the intended pair only while sequence
         * equals list index.
         */
        override fun onItemMove(fromPosition: Int, toPosition: Int) {
            when (listType) {
                "device" -> {
                    deviceModel[fromPosition].sequence = toPosition
                    deviceModel[toPosition].sequence = fromPosition
                    Collections.swap(deviceModel, fromPosition, toPosition)

                    // Uses the adapter's own hdx, the value passed at construction.
                    editListActivity.sqLiteDatabase.execSQL("UPDATE device SET sequence = (CASE WHEN sequence = $fromPosition THEN $toPosition WHEN sequence = $toPosition THEN $fromPosition END) WHERE hdx = $hdx AND sequence IN ($fromPosition, $toPosition);")
                }
                "group" -> {
                    lightsGroupModel[fromPosition].sequence = toPosition
                    lightsGroupModel[toPosition].sequence = fromPosition
                    Collections.swap(lightsGroupModel, fromPosition, toPosition)

                    editListActivity.sqLiteDatabase.execSQL("UPDATE lightsGroup SET sequence = (CASE WHEN sequence = $fromPosition THEN $toPosition WHEN sequence = $toPosition THEN $fromPosition END) WHERE hdx = $hdx AND sequence IN ($fromPosition, $toPosition);")
                }
            }
            // Model positions are one ahead of adapter positions because of the header item
            Thread {
                // Posted to the UI thread from a new thread, so the notification runs after this
                // callback returns rather than inside it.
                editListActivity.runOnUiThread { notifyItemMoved(fromPosition - 1, toPosition - 1) }
            }.start()
        }

        /**
         * Called when the helper lets go of a row; it reloads the lists from the database and
         * redraws them.
         */
        override fun onMoveFinished() {
            editListActivity.refreshByDatabase()
        }

        /**
         * One-button notice whose only action closes it.
         */
        inner class NeedToInitialDialog(context: Context) : Dialog(context) {
            val needToInitialDialog: NeedToInitialDialog = this

            init {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                setContentView(R.layout.dialog_one_button)

                val dialogWindow = this.window
                // WRAP_CONTENT lets the dialog take the size of its layout instead of the window
                // default.
                dialogWindow?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                findViewById<TextView>(R.id.titleText).text = context.getString(R.string.dialog_title_need_to_initial)

                findViewById<FrameLayout>(R.id.ok).setOnClickListener { needToInitialDialog.dismiss() }
            }
        }

        /**
         * Edits the name of the model entry at position, a model index with the header at 0. The
         * field starts with the current name and the cursor at its end. Save stays disabled until
         * the text is changed and not empty, and is handled by RenameDialogSaveClickListener with
         * this dialog and position.
         */
        inner class RenameDialog(context: Context, val position: Int) : Dialog(context) {
            val renameDialog: RenameDialog = this
            val adapter = this@EditListAdapter
            val outer = this@EditListAdapter
            var inputMethodManager: InputMethodManager

            init {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                setContentView(R.layout.dialog_rename)

                val dialogWindow = this.window
                dialogWindow?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                // The initial text is set before the watcher is attached, so it neither runs the
                // filter nor enables Save.
                when (listType) {
                    "device" -> findViewById<EditText>(R.id.nameEdit).setText(deviceModel[position].name)
                    "group" -> findViewById<EditText>(R.id.nameEdit).setText(lightsGroupModel[position].name)
                }

                findViewById<EditText>(R.id.nameEdit).setSelection(findViewById<EditText>(R.id.nameEdit).text.length)
                // The counter reads length over 10, for example 4/10 for Lamp.
                findViewById<TextView>(R.id.nameEditCount).text =
                        findViewById<EditText>(R.id.nameEdit).length().toString() + "/10"

                val filterPattern = "[^A-Za-z0-9\uAC00-\uD7A3\\s]"
                val pattern = Pattern.compile(filterPattern)
                findViewById<EditText>(R.id.nameEdit).addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                    // When a disallowed character appears anywhere, the text is cut back to what
                    // precedes this edit: typing "!" after "Lamp" (start 4) leaves "Lamp", but a
                    // paste in the middle also drops the text after it. setText calls this watcher
                    // again with the shorter text. Going over 10 characters only shows a toast;
                    // this watcher does not shorten the text.
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        val regex = pattern.matcher(s.toString())
                        if (regex.find()) findViewById<EditText>(R.id.nameEdit).setText(s.toString().substring(0, start))
                        if (findViewById<EditText>(R.id.nameEdit).length() > 10) {
                            val toastText = String.format(context.getString(R.string.toast_lights_group_name_limit_10), context.getString(R.string.lights_lower_case))
                            Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show()
                        }
                        findViewById<TextView>(R.id.nameEditCount).text =
                                findViewById<EditText>(R.id.nameEdit).length().toString() + "/10"
                    }

                    override fun afterTextChanged(s: Editable) {
                        // Save is re-enabled or disabled after every change, depending only on
                        // whether the field is empty.
                        findViewById<FrameLayout>(R.id.save).isEnabled = findViewById<EditText>(R.id.nameEdit).length() > 0
                    }
                })
                findViewById<FrameLayout>(R.id.cancel).setOnClickListener { renameDialog.dismiss() }

                findViewById<FrameLayout>(R.id.save).isEnabled = false
                findViewById<FrameLayout>(R.id.save).setOnClickListener(RenameDialogSaveClickListener(this, context, position))
            }


            /**
             * Checks friendlyName against a validation endpoint first and sends the rename only
             * after a 200 ResponseStatus. quest 0 renames deviceModel[position] by node id and
             * quest 1 renames lightsGroupModel[position] by group id; any other value closes the
             * dialog with nothing sent. A successful rename writes the new name into the local
             * device or lightsGroup row, then starts a server refresh.
             */
            fun renameAction(friendlyName: String, quest: Int) {

                // The same object becomes the second request's body once an id is added, so that
                // body carries friendlyName plus nodeId or groupId.
                val jsonBody = JSONObject().apply {
                    put("friendlyName", friendlyName)
                }
                // The name is checked against the naming rules before it is sent to the update endpoint
                val validateUrl = "https://api.merlotlaboratories.com/prod/system/alexa-naming-rule-validation"
                val settingsUpdateRequest = object : JsonObjectRequest(
                    Method.POST,
                    validateUrl,
                    jsonBody,
                    Response.Listener { response ->
                        if (!response.has("ResponseStatus") || response.getInt("ResponseStatus") != 200) {
                            // A missing or non-200 ResponseStatus rejects the name: the dialog's
                            // name field, reached through the synthetic import, is emptied, which
                            // disables Save through the watcher, and the spinner closes. An
                            // errorMessage containing "Exist" or "not allows" picks a specific
                            // toast; any other message shows none.
                            nameEdit.setText("")
                            if (nameEdit.hasFocus()) {
                                nameEdit.clearFocus()
                            }
                            editListActivity.dismissInfinityProgress()
                            if(response.has("errorMessage") && response.getString("errorMessage").contains("Exist")){
                                Toast.makeText(context, context.getString(R.string.message_error_overlap_name), Toast.LENGTH_SHORT).show();
                                return@Listener
                            }
                            if(response.has("errorMessage") && response.getString("errorMessage").contains("not allows")){
                                Toast.makeText(context, context.getString(R.string.message_error_not_available_name), Toast.LENGTH_SHORT).show();
                            }
                            return@Listener
                        }

                        // Validation passed, so the dialog closes before the rename is sent; its
                        // dismiss also hides the keyboard and clears the field.
                        renameDialog.dismiss()
                        if (quest == 0) {
                            // The device's did goes into the body as nodeId.
                            jsonBody.put("nodeId", deviceModel[position].did)
                            val updateFriendlyNameRequest = object : JsonObjectRequest(
                                Method.POST,
                                "https://api.merlotlaboratories.com/prod/node/update-friendlyname",
                                jsonBody,
                                Response.Listener { updateResponse ->
                                    if (!updateResponse.has("ResponseStatus") || updateResponse.getInt("ResponseStatus") != 200) {
                                        // A rejection shows the failure toast and is followed by
                                        // refreshByServer, as is a success.
                                        Toast.makeText(context, context.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                                        editListActivity.refreshByServer()
                                        return@Listener
                                    }

                                    val updateResult = ContentValues().apply {
                                        put("name", friendlyName)
                                    }

                                    // Only the name column of the row matching this hub and the
                                    // entry's ddx changes; the model list itself is not touched
                                    // here.
                                    editListActivity.sqLiteDatabase.update(
                                        "device",
                                        updateResult,
                                        "hdx = $hdx AND ddx = ${deviceModel[position].ddx}",
                                        null
                                    )

                                    // deviceModel still holds the old name at this point, so the
                                    // toast can show both the old and the new name.
                                    val toastMessage = String.format(context.getString(R.string.toast_add_device_light_rename_success), deviceModel[position].name, friendlyName)
                                    Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show()
                                    editListActivity.refreshByServer()
                                },
                                Response.ErrorListener {
                                    Toast.makeText(context, context.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                                    editListActivity.refreshByServer()
                                }
                            ) {

                                // Volley builds the headers when it sends the request, so the
                                // access token is read from the session at that moment, not when
                                // the request is created.
                                override fun getHeaders(): Map<String, String> {
                                    val token = RecipeApplication.cognitoUserSession.accessToken
                                    return hashMapOf("Authorization" to "Bearer ${token.jwtToken}").apply {
                                        put("Content-Type", "application/json")
                                    }
                                }
                            }
                            // 20-second timeout and no retries, so a slow reply fails once instead
                            // of sending the rename again.
                            updateFriendlyNameRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                            RecipeApplication.requestQueue.add(updateFriendlyNameRequest)
                            return@Listener
                        } else if (quest == 1) {
                            // Same flow for groups: the request is keyed by gid and the local
                            // update by gdx.
                            jsonBody.put("groupId", lightsGroupModel[position].gid)
                            val updateFriendlyNameRequest = object : JsonObjectRequest(
                                Method.POST,
                                "https://api.merlotlaboratories.com/prod/group/update-friendlyname",
                                jsonBody,
                                Response.Listener { updateResponse ->
                                    if (!updateResponse.has("ResponseStatus") || updateResponse.getInt("ResponseStatus") != 200) {
                                        Toast.makeText(context, context.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                                        editListActivity.refreshByServer()
                                        return@Listener
                                    }

                                    val updateResult = ContentValues().apply {
                                        put("name", friendlyName)
                                    }

                                    editListActivity.sqLiteDatabase.update(
                                        "lightsGroup",
                                        updateResult,
                                        "hdx = $hdx AND gdx = ${lightsGroupModel[position].gdx}",
                                        null
                                    )

                                    val toastMessage = String.format(context.getString(R.string.toast_add_group_rename_success), lightsGroupModel[position].name, friendlyName)
                                    Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show()
                                    editListActivity.refreshByServer()
                                },
                                Response.ErrorListener {
                                    Toast.makeText(context, context.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                                    editListActivity.refreshByServer()
                                }
                            ) {

                                override fun getHeaders(): Map<String, String> {
                                    val token = RecipeApplication.cognitoUserSession.accessToken
                                    return hashMapOf("Authorization" to "Bearer ${token.jwtToken}").apply {
                                        put("Content-Type", "application/json")
                                    }
                                }
                            }
                            updateFriendlyNameRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                            RecipeApplication.requestQueue.add(updateFriendlyNameRequest)
                            return@Listener
                        }
                    },
                    Response.ErrorListener {
                        // A network failure during validation also empties the field and closes
                        // the spinner, with the general rename-failure toast.
                        nameEdit.setText(null)
                        editListActivity.dismissInfinityProgress()
                        Toast.makeText(context, context.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                    }
                ) {

                    override fun getHeaders(): Map<String, String> {
                        val token = RecipeApplication.cognitoUserSession.accessToken
                        return hashMapOf("Authorization" to "Bearer ${token.jwtToken}").apply {
                            put("Content-Type", "application/json")
                        }
                    }
                }
                settingsUpdateRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                RecipeApplication.requestQueue.add(settingsUpdateRequest)
            }

            /**
             * The keyboard request is posted so it runs after the dialog's window is showing and
             * the field has focus.
             */
            override fun show() {
                super.show()
                findViewById<EditText>(R.id.nameEdit).requestFocus()
                findViewById<EditText>(R.id.nameEdit).post {
                    inputMethodManager.showSoftInput(findViewById<EditText>(R.id.nameEdit), 0)
                }
            }

            /**
             * Hides the keyboard and clears the field before the window goes; the setText also
             * runs the watcher and disables Save.
             */
            override fun dismiss() {
                inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.nameEdit).windowToken, 0)
                findViewById<EditText>(R.id.nameEdit).setText("")
                if (findViewById<EditText>(R.id.nameEdit).hasFocus()) findViewById<EditText>(R.id.nameEdit).clearFocus()

                super.dismiss()
            }
        }

        /**
         * Confirms deletion of the model entry at position; the OK button hands this dialog, the
         * index and the context to DeleteClickListener.
         */
        inner class DeleteDialog(context: Context, position: Int) : Dialog(context) {
            val deleteDialog: DeleteDialog = this
            val adapter = this@EditListAdapter
            val outer = this@EditListAdapter

            init {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                setContentView(R.layout.dialog_two_button)

                val dialogWindow = this.window
                dialogWindow?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                // Device titles quote the name, add the hub word when the type contains "hub",
                // then the lights word; group titles quote the name and add the group word.
                when (listType) {
                    "device" -> findViewById<TextView>(R.id.title).text = String.format(context.getString(R.string.dialog_title_delete_list), "'" + deviceModel[position].name + "' " + (if (deviceModel[position].type.contains("hub") == true) context.getString(R.string.hub_lower_case) + " " else "") + context.getString(R.string.lights_lower_case))
                    "group" -> findViewById<TextView>(R.id.title).text = String.format(context.getString(R.string.dialog_title_delete_list), "'" + lightsGroupModel[position].name + "' " + context.getString(R.string.group_lower_case))
                }

                findViewById<TextView>(R.id.cancelText).text = context.getString(R.string.dialog_button_no)
                findViewById<TextView>(R.id.okText).text = context.getString(R.string.dialog_button_yes)

                findViewById<FrameLayout>(R.id.cancel).setOnClickListener { deleteDialog.dismiss() }

                findViewById<FrameLayout>(R.id.ok).setOnClickListener(DeleteClickListener(this, position, context))
            }
        }
    }

    /**
     * Lets rows be dragged up and down but not swiped, and turns each step of a drag into an
     * onItemMove call on model indexes. Drags begin only through startDrag because long-press
     * dragging is off, and the end of each drag or other interaction with a row triggers
     * onMoveFinished.
     */
    class EditTouchHelperCallback(private val onItemMoveListener: OnItemMoveListener) : ItemTouchHelper.Callback() {

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // Drag flags are up and down; the swipe flags are 0.
            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
        }

        // Adapter positions are shifted by one to address the model lists, which start with the header item
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            onItemMoveListener.onItemMove(viewHolder.bindingAdapterPosition + 1, target.bindingAdapterPosition + 1)
            // Returning true tells the helper the move took place, so it keeps tracking the
            // dragged row at its new position.
            return true
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            // Runs when the helper is done with a row, after the last onItemMove of a drag.
            onItemMoveListener.onMoveFinished()
            super.clearView(recyclerView, viewHolder)
        }

        override fun isLongPressDragEnabled(): Boolean {
            return false
        }

        /**
         * Left empty because no swipe direction is enabled.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        interface OnItemMoveListener {
            fun onItemMove(fromPosition: Int, toPosition: Int)

            fun onMoveFinished()
        }
    }

    /**
     * Name entry for a new group, with the same character filter and 10-character counter as
     * RenameDialog but starting empty. It uses the activity's inputMethodManager, and Save is
     * handled by AddGroupSaveClickListener. The instance is reused, so dismiss clears the field
     * for the next use.
     */
    inner class AddGroupDialog(context: Context) : Dialog(context) {
        val addGroupDialog: AddGroupDialog = this
        val activity = this@EditListActivity

        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_add_group)

            val dialogWindow = window
            dialogWindow?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            val filterPattern = "[^A-Za-z0-9\uAC00-\uD7A3\\s]"
            val pattern = Pattern.compile(filterPattern)
            findViewById<EditText>(R.id.groupNameEdit).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                    val regex = pattern.matcher(charSequence.toString())
                    if (regex.find()) findViewById<EditText>(R.id.groupNameEdit).setText(charSequence.toString().substring(0, start))
                    if (findViewById<EditText>(R.id.groupNameEdit).length() > 10) {
                        val toastText = String.format(context.getString(R.string.toast_lights_group_name_limit_10), context.getString(R.string.lights_lower_case))
                        Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show()
                    }
                    findViewById<TextView>(R.id.groupNameEditCount).text =
                            findViewById<EditText>(R.id.groupNameEdit).length().toString() + "/10"
                }

                override fun afterTextChanged(editable: Editable) {
                    findViewById<FrameLayout>(R.id.groupSave).isEnabled = findViewById<EditText>(R.id.groupNameEdit).length() > 0
                }
            })
            findViewById<FrameLayout>(R.id.groupCancel).setOnClickListener { addGroupDialog.dismiss() }

            // Disabled until afterTextChanged sees the first non-empty text.
            findViewById<FrameLayout>(R.id.groupSave).isEnabled = false
            findViewById<FrameLayout>(R.id.groupSave).setOnClickListener(AddGroupSaveClickListener(this, context))
        }

        override fun show() {
            super.show()
            findViewById<EditText>(R.id.groupNameEdit).requestFocus()
            findViewById<EditText>(R.id.groupNameEdit).post { inputMethodManager.showSoftInput(findViewById<EditText>(R.id.groupNameEdit), 0) }
        }

        override fun dismiss() {
            inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.groupNameEdit).windowToken, 0)
            findViewById<EditText>(R.id.groupNameEdit).setText("")
            if (findViewById<EditText>(R.id.groupNameEdit).hasFocus()) findViewById<EditText>(R.id.groupNameEdit).clearFocus()

            super.dismiss()
        }
    }

    /**
     * Bottom sheet for adding items. The entries open AddLightActivity or AddApplianceActivity for
     * this hub, then close the sheet.
     */
    inner class AddDialog(context: Context) : BottomSheetDialog(context, R.style.WhiteNavigationBarBottomSheetDialog) {
        val addDialog: AddDialog = this
        val activity = this@EditListActivity

        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_add)

            // The sheet layout also holds an add-group entry, hidden here so only the light and
            // appliance entries show; the group list adds groups through AddGroupDialog.
            findViewById<LinearLayout>(R.id.addGroup)!!.visibility = View.GONE

            findViewById<LinearLayout>(R.id.addLight)!!.setOnClickListener(AddLightClickListener(this, context))
            findViewById<LinearLayout>(R.id.addAppliance)!!.setOnClickListener(AddApplianceClickListener(this, context))
        }
    }

    /**
     * Rename dialog for the header hub, filled with the given name and using the hub-specific
     * length toast. Save is handled by RenameHubClickListener with did, ddx, the old name and the
     * context.
     */
    inner class RenameHubDialog(context: Context, ddx: Int, did: String, name: String) : Dialog(context) {
        val renameHubDialog: RenameHubDialog = this
        val activity = this@EditListActivity
        var inputMethodManager: InputMethodManager

        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_rename)

            val dialogWindow = this.window
            dialogWindow?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            // Set before the watcher is attached, so Save stays disabled until the name is edited.
            findViewById<EditText>(R.id.nameEdit).setText(name)

            findViewById<EditText>(R.id.nameEdit).setSelection(findViewById<EditText>(R.id.nameEdit).text.length)
            findViewById<TextView>(R.id.nameEditCount).text =
                    findViewById<EditText>(R.id.nameEdit).length().toString() + "/10"

            val filterPattern = "[^A-Za-z0-9\uAC00-\uD7A3\\s]"
            val pattern = Pattern.compile(filterPattern)
            findViewById<EditText>(R.id.nameEdit).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    val regex = pattern.matcher(s.toString())
                    if (regex.find()) findViewById<EditText>(R.id.nameEdit).setText(s.toString().substring(0, start))
                    if (findViewById<EditText>(R.id.nameEdit).length() > 10) {
                        val toastText = String.format(context.getString(R.string.toast_hub_name_limit_10), context.getString(R.string.hub_lower_case))
                        Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show()
                    }
                    findViewById<TextView>(R.id.nameEditCount).text =
                            findViewById<EditText>(R.id.nameEdit).length().toString() + "/10"
                }

                override fun afterTextChanged(s: Editable) {
                    findViewById<FrameLayout>(R.id.save).isEnabled = findViewById<EditText>(R.id.nameEdit).length() > 0
                }
            })
            findViewById<FrameLayout>(R.id.cancel).setOnClickListener { renameHubDialog.dismiss() }

            findViewById<FrameLayout>(R.id.save).isEnabled = false
            findViewById<FrameLayout>(R.id.save).setOnClickListener(RenameHubClickListener(this, did, ddx, name, context))
        }

        override fun show() {
            super.show()
            findViewById<EditText>(R.id.nameEdit).requestFocus()
            // Posted so the keyboard request runs once the window shown by super.show is up.
            findViewById<EditText>(R.id.nameEdit).post { inputMethodManager.showSoftInput(findViewById<View>(R.id.nameEdit), 0) }
        }

        override fun dismiss() {
            inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.nameEdit).windowToken, 0)
            findViewById<EditText>(R.id.nameEdit).setText("")
            if (findViewById<EditText>(R.id.nameEdit).hasFocus()) findViewById<EditText>(R.id.nameEdit).clearFocus()

            super.dismiss()
        }
    }

    /**
     * Confirms removing the header hub; OK is handled by DeleteHubClickListener with the hub's did
     * and name. The title always names it as a hub of lights, without DeleteDialog's type check.
     */
    inner class DeleteHubDialog(context: Context, did: String, name: String) : Dialog(context) {
        val deleteDialog: DeleteHubDialog = this
        val activity = this@EditListActivity

        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)

            val dialogWindow = this.window
            dialogWindow?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            findViewById<TextView>(R.id.title).text = String.format(getString(R.string.dialog_title_delete_list), "'" + name + "' "+ getString(R.string.hub_lower_case) +" " + getString(R.string.lights_lower_case))

            findViewById<TextView>(R.id.cancelText).text = getString(R.string.dialog_button_no)
            findViewById<TextView>(R.id.okText).text = getString(R.string.dialog_button_yes)

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener { deleteDialog.dismiss() }
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(DeleteHubClickListener(this, did, name, context))
        }
    }

    /**
     * One-button notice whose OK button is handled by NeedToInitialHubDeleteClickListener with
     * this dialog and the hub name.
     */
    inner class NeedToInitialHubDialog(context: Context, name: String) : Dialog(context) {
        val needToInitialHubDialog: NeedToInitialHubDialog = this
        val activity = this@EditListActivity

        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_one_button)

            val dialogWindow = this.window
            dialogWindow?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            findViewById<TextView>(R.id.titleText).text = getString(R.string.dialog_title_need_to_initial)

            findViewById<FrameLayout>(R.id.ok).setOnClickListener(NeedToInitialHubDeleteClickListener(this, name))
        }
    }

    /**
     * Shows the title given at construction and closes on OK; the title is not changed afterwards.
     */
    inner class OneButtonDialog(context: Context, title: String): Dialog(context) {
        val oneButtonDialog: OneButtonDialog = this

        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_one_button)

            val dialogWindow = this.window
            dialogWindow?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            findViewById<TextView>(R.id.titleText).text = title

            findViewById<FrameLayout>(R.id.ok).setOnClickListener { oneButtonDialog.dismiss() }
        }
    }

    /**
     * Spinner dialog whose indeterminate drawable is tinted color4 with SRC_IN;
     * showInfinityProgress adds the transparent background and makes it non-cancelable.
     */
    inner class ProgressDialog(context: Context) : Dialog(context) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)

            val dialogWindow = this.window
            dialogWindow?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            val progressBarDrawable = findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable
            progressBarDrawable.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(context, R.color.color4), PorterDuff.Mode.SRC_IN))
        }
    }

    /**
     * Only the result code is read; the request code and data are ignored. Codes 111 and 222 set
     * scrollBottom, 999 closes this screen as well, and other codes do nothing here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(resultCode) {
            111, 222-> {
                scrollBottom = true
            }
            999 -> {
                finish()
            }
        }
    }

    /**
     * Every call to finish, including those from refreshByDatabase and from result 999, plays the
     * slide-out pair.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    /**
     * Closes the database handle only if onCreate got far enough to open it, then closes the
     * helper. Add dialogs still showing are dismissed only when the activity is destroyed without
     * finishing, such as on a configuration change.
     */
    override fun onDestroy() {
        super.onDestroy()

        if(this::sqLiteDatabase.isInitialized) {
            if (sqLiteDatabase.isOpen) {
                sqLiteDatabase.close()
            }
        }
        sqLiteManager.close()

        if (!isFinishing && this::addDialog.isInitialized && addDialog.isShowing) {
            addDialog.dismiss()
        }
        if (!isFinishing && this::addGroupDialog.isInitialized && addGroupDialog.isShowing) {
            addGroupDialog.dismiss()
        }
    }
}
