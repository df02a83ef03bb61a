/*
 * Shows one stored light device and lets the user control and manage it: power, brightness, a
 * color slider, rename, delete, an attached switch and firmware updates. onResume rebuilds the
 * screen from the local SQLite row through refreshByDatabase and closes the screen when no row
 * exists. It then calls refreshByServer, which shows a blocking spinner and passes a
 * RefreshByServer callback to RecipeApplication.refreshToken. Most dialogs are inner classes that
 * set the shared dialogShowing flag in init and clear it in dismiss, and the click handlers that
 * open them check it first. Server calls are Volley requests on RecipeApplication.requestQueue
 * that carry the session's access token as a bearer header.
 */
package com.melratix.recipe

import android.animation.LayoutTransition
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customView.TopFadeEdgeScrollView
import com.melratix.recipe.manager.SQLiteManager
import com.melratix.recipe.model.DeviceModel
import android.database.SQLException
import java.util.regex.Pattern
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class LightDetailActivity : AppCompatActivity() {
    /**
     * hdx picks the hub row and the group rows in the queries here, and ddx picks the device row.
     * The default of 1 stands when the intent has no extras or lacks the key.
     */
    var hdx = 1
    var ddx = 1
    /**
     * Starts from the intent extra, but refreshByDatabase overwrites it with whether the stored
     * type contains "hub". It picks the AddSwitchDialog theme, the Wi-Fi and change-hub options,
     * the delete title, and which id StartScanSwitch sends.
     */
    var hub = false
    private lateinit var sqLiteManager: SQLiteManager
    lateinit var sqLiteDatabase: SQLiteDatabase
    /**
     * The user dialogs set this to true in init and to false in dismiss. Click handlers skip
     * building a dialog while it is true, so a second one is not opened on top of the first.
     */
    var dialogShowing = false
    /**
     * Filled only by refreshByDatabase from the row for ddx. onResume finishes the activity while
     * it is still unset. The handlers and dialogs below read its connectivity, contents, addOn,
     * did and hid.
     */
    lateinit var deviceModel: DeviceModel
    private lateinit var moreDialog: MoreDialog
    lateinit var addSwitchDialog: AddSwitchDialog
    lateinit var deleteSwitchDialog: DeleteSwitchDialog
    var bleName = ""
    private lateinit var inputMethodManager: InputMethodManager

    /**
     * Created on the first showInfinityProgress call and reused after that, so
     * dismissInfinityProgress checks isInitialized before touching it.
     */
    lateinit var progressDialog: ProgressDialog
    lateinit var oneButtonDialog: OneButtonDialog
    lateinit var deleteDialog: DeleteDialog
    lateinit var renameDialog: RenameDialog
    private lateinit var firmwareUpdateDialog: FirmwareUpdateDialog
    private lateinit var switchUpdateDialog: SwitchUpdateDialog

    /**
     * Rebuilds every view from the stored row for ddx: header texts, the power icon, the
     * brightness and color sliders, the online or offline styling, the switch panel, and the list
     * of groups that include this device. It reads only the local database and makes no network
     * call.
     */
    fun refreshByDatabase() {
        try {
            // If no row matches ddx, deviceModel keeps its previous value. If it was never set,
            // nothing is drawn.
            sqLiteDatabase.rawQuery(String.format(getString(R.string.query_select_device_by_ddx), ddx), null).use {
                // On an empty result moveToFirst returns false and the cursor sits before the
                // first row, so the count check next guards every column read.
                it.moveToFirst()

                if (it.count > 0) {
                    // The hdx placed in the model comes from this activity, not from the row. The
                    // other ten arguments are columns read by name.
                    deviceModel = DeviceModel(it.getInt(it.getColumnIndex("ddx")),hdx, it.getString(it.getColumnIndex("hid")),
                        it.getString(it.getColumnIndex("did")), it.getString(it.getColumnIndex("address")),
                        it.getString(it.getColumnIndex("type")), it.getString(it.getColumnIndex("name")),
                        it.getString(it.getColumnIndex("contents")), it.getString(it.getColumnIndex("connectivity")),
                        it.getInt(it.getColumnIndex("sequence")), it.getString(it.getColumnIndex("addOn")))
                }
            }
        } catch (e: SQLException) {
            // A query failure is only logged. The code below then works with whatever deviceModel
            // held before.
            e.printStackTrace()
        }

        if (!::deviceModel.isInitialized) return
        // Overrides the hub extra from the intent, so later code follows the stored type. Any type
        // string containing "hub" counts as a hub.
        hub = deviceModel.type.contains("hub")

        findViewById<TextView>(R.id.titleText).text = deviceModel.name
        findViewById<TextView>(R.id.lightNameText).text = deviceModel.name
        // contents must be a JSON object holding "power", "colorType" and "brightness". getString
        // and getInt throw JSONException when one of these keys is missing, and this method does
        // not catch it.
        val jsonObject = JSONObject(deviceModel.contents)

        if (jsonObject.has("version"))
            findViewById<TextView>(R.id.versionText).text = String.format("v%s", jsonObject.getString("version"))

        // A type containing neither "bulb" nor "roomlight" leaves lightTypeText unchanged. For a
        // hub, the hub word and a space come first.
        if (deviceModel.type.contains("bulb")) {
            findViewById<TextView>(R.id.lightTypeText).text = "${if (hub) getString(R.string.hub) + " " else ""}${getString(R.string.led_bulb)}"
        } else if (deviceModel.type.contains("roomlight")) {
            findViewById<TextView>(R.id.lightTypeText).text = "${if (hub) getString(R.string.hub) + " " else ""}${getString(R.string.led_room_light)}"
        }

        // Any power value other than "on", including "off", shows the off icon.
        if (jsonObject.getString("power") == "on") {
            findViewById<ImageView>(R.id.onOff).background = ContextCompat.getDrawable(this, R.drawable.icon_on_list)
        } else {
            findViewById<ImageView>(R.id.onOff).background = ContextCompat.getDrawable(this, R.drawable.icon_off_list)
        }

        // colorType 1 hides the color row and 2 shows it. Any other value leaves the row as it
        // was.
        if (jsonObject.getInt("colorType") == 1) {
            findViewById<LinearLayout>(R.id.colorCon).visibility = View.GONE
        } else if (jsonObject.getInt("colorType") == 2) {
            findViewById<LinearLayout>(R.id.colorCon).visibility = View.VISIBLE
        }

        // A progress change writes brightnessText through the listener, but setting the value the
        // bar already has fires no change. When the bar already sits at 0, the 0% label is written
        // here directly.
        if (jsonObject.getInt("brightness") == 0) {
            if (findViewById<AppCompatSeekBar>(R.id.brightness).progress == 0)
                findViewById<TextView>(R.id.brightnessText).text = "0%"
            else
                findViewById<AppCompatSeekBar>(R.id.brightness).progress = (jsonObject.getInt("brightness").toFloat() / 255 * 100).roundToInt()
        } else
            findViewById<AppCompatSeekBar>(R.id.brightness).progress = (jsonObject.getInt("brightness").toFloat() / 255 * 100).roundToInt()

        // Repeats the colorType choice. For type 2 it also moves the color bar to yellowValue as
        // stored, with no scaling. A missing or null yellowValue leaves the bar where it was.
        if (jsonObject.getInt("colorType") == 1) {
            findViewById<LinearLayout>(R.id.colorCon).visibility = View.GONE
        } else if (jsonObject.getInt("colorType") == 2) {
            findViewById<LinearLayout>(R.id.colorCon).visibility = View.VISIBLE
            if (jsonObject.has("yellowValue") && !jsonObject.isNull("yellowValue"))
                findViewById<AppCompatSeekBar>(R.id.color).progress = jsonObject.getInt("yellowValue")
        }

        // Online restores full colors, icon alpha 255 and enabled controls. Offline uses the dim
        // color, icon alpha 85 of 255, visible white filter overlays and disabled controls. A
        // connectivity value other than these two leaves the previous styling in place.
        if (deviceModel.connectivity == "online") {
            findViewById<TextView>(R.id.titleText).setTextColor(ContextCompat.getColor(this, R.color.color5))
            findViewById<TextView>(R.id.lightNameText).setTextColor(ContextCompat.getColor(this, R.color.color5))
            findViewById<TextView>(R.id.versionText).setTextColor(ContextCompat.getColor(this, R.color.color6))
            findViewById<TextView>(R.id.lightTypeText).setTextColor(ContextCompat.getColor(this, R.color.color6))

            findViewById<ImageView>(R.id.onOff).background.alpha = 255
            findViewById<TextView>(R.id.brightnessTitleText).setTextColor(ContextCompat.getColor(this, R.color.color5))
            findViewById<View>(R.id.brightnessWhiteFilter).visibility = View.GONE
            findViewById<TextView>(R.id.colorTitleText).setTextColor(ContextCompat.getColor(this, R.color.color5))
            findViewById<View>(R.id.colorWhiteFilter).visibility = View.GONE

            findViewById<ImageView>(R.id.onOff).isEnabled = true
            findViewById<AppCompatSeekBar>(R.id.brightness).isEnabled = true
            findViewById<AppCompatSeekBar>(R.id.color).isEnabled = true

            // When the device reports updatable, the update card takes the version text's place.
            // The offline branch always shows the version text instead.
            if (jsonObject.has("updatable") && jsonObject.getBoolean("updatable")) {
                findViewById<TextView>(R.id.versionText).visibility = View.GONE
                findViewById<CardView>(R.id.updateCon).visibility = View.VISIBLE
            } else {
                findViewById<CardView>(R.id.updateCon).visibility = View.GONE
                findViewById<TextView>(R.id.versionText).visibility = View.VISIBLE
            }
        } else if (deviceModel.connectivity == "offline") {
            findViewById<TextView>(R.id.titleText).setTextColor(ContextCompat.getColor(this, R.color.color7))
            findViewById<TextView>(R.id.lightNameText).setTextColor(ContextCompat.getColor(this, R.color.color7))
            findViewById<TextView>(R.id.versionText).setTextColor(ContextCompat.getColor(this, R.color.color7))
            findViewById<TextView>(R.id.lightTypeText).setTextColor(ContextCompat.getColor(this, R.color.color7))

            findViewById<ImageView>(R.id.onOff).background.alpha = 85
            findViewById<TextView>(R.id.brightnessTitleText).setTextColor(ContextCompat.getColor(this, R.color.color7))
            findViewById<View>(R.id.brightnessWhiteFilter).visibility = View.VISIBLE
            findViewById<TextView>(R.id.colorTitleText).setTextColor(ContextCompat.getColor(this, R.color.color7))
            findViewById<View>(R.id.colorWhiteFilter).visibility = View.VISIBLE

            findViewById<ImageView>(R.id.onOff).isEnabled = false
            findViewById<AppCompatSeekBar>(R.id.brightness).isEnabled = false
            findViewById<AppCompatSeekBar>(R.id.color).isEnabled = false

            findViewById<CardView>(R.id.updateCon).visibility = View.GONE
            findViewById<TextView>(R.id.versionText).visibility = View.VISIBLE
        }

        // The literal "{}" means no switch is attached. Any other value is parsed as JSON and must
        // contain "connectivity", or getString throws.
        if (deviceModel.addOn == "{}") {
            findViewById<LinearLayout>(R.id.switchCon).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.switchCon).visibility = View.VISIBLE

            val addOnJsonObject = JSONObject(deviceModel.addOn)
            // The temperature and humidity row shows when either key is present. A reading whose
            // key is missing is shown as "--" below.
            if (addOnJsonObject.has("temperature") || addOnJsonObject.has("humidity"))
                findViewById<LinearLayout>(R.id.tempHumidCon).visibility = View.VISIBLE
            else
                findViewById<LinearLayout>(R.id.tempHumidCon).visibility = View.GONE

            if (addOnJsonObject.getString("connectivity") == "online") {
                findViewById<LinearLayout>(R.id.switchDisconnectText).visibility = View.GONE
                findViewById<View>(R.id.switchWhiteFilter).visibility = View.GONE

                if (addOnJsonObject.has("temperature"))
                    findViewById<TextView>(R.id.switchTempText).text = "${addOnJsonObject.getInt("temperature")}°C"
                else
                    findViewById<TextView>(R.id.switchTempText).text = "--"

                if (addOnJsonObject.has("humidity"))
                    findViewById<TextView>(R.id.switchHumidText).text = "${addOnJsonObject.getInt("humidity")}%"
                else
                    findViewById<TextView>(R.id.switchHumidText).text = "--"

                // An online switch with isZigbeeUpdatable set to true shows the update row in
                // place of the connected row.
                if (addOnJsonObject.has("isZigbeeUpdatable") && addOnJsonObject.getBoolean("isZigbeeUpdatable")) {
                    findViewById<LinearLayout>(R.id.switchConnectText).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.switchUpdateText).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.switchConnectText).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.switchUpdateText).visibility = View.GONE
                }
            } else {
                // An offline switch hides both the connected and the update rows and shows the
                // disconnected row and its overlay. It also blanks both readings to "--" whatever
                // values are stored.
                findViewById<LinearLayout>(R.id.switchConnectText).visibility = View.GONE
                findViewById<LinearLayout>(R.id.switchDisconnectText).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.switchUpdateText).visibility = View.GONE
                findViewById<View>(R.id.switchWhiteFilter).visibility = View.VISIBLE
                findViewById<TextView>(R.id.switchTempText).text = "--"
                findViewById<TextView>(R.id.switchHumidText).text = "--"
            }
        }

        // Collects the names of this hub's groups whose didList contains this device's did. Only
        // rows with deletable above 0 count.
        val group = ArrayList<String>()
        sqLiteDatabase.rawQuery(String.format(getString(R.string.query_select_lights_group_by_hdx), hdx), null).use {
            while (it.moveToNext()) {
                // didList holds a bare JSON array, so wrapping it as {data:...} gives JSONTokener
                // an object to parse, and org.json accepts the unquoted key. For ["d1","d2"] the
                // text becomes {data:["d1","d2"]} and jArray holds two entries.
                val didListJson = JSONObject(JSONTokener("{data:${it.getString(it.getColumnIndex("didList"))}}"))
                val jArray = didListJson["data"] as JSONArray
                if (it.getInt(it.getColumnIndex("deletable")) > 0) {
                    for (j in 0 until jArray.length()) {
                        // Each element is compared by equals with the did string, so only string
                        // elements can match. A did listed twice in one group adds that group's
                        // name twice.
                        if (jArray[j] == deviceModel.did) {
                            group.add(it.getString(it.getColumnIndex("name")))
                        }
                    }
                }
            }
        }

        if (group.size == 0) {
            findViewById<TextView>(R.id.listText).text = getString(R.string.none)
        } else {
            val textList = StringBuilder()
            // Joins the names with ", " and leaves no trailing separator, so ["Kitchen", "Bed"]
            // gives "Kitchen, Bed".
            group.forEachIndexed { index, listName ->
                textList.append("$listName${if (group.size == 1 || index == group.size - 1) "" else ", "}")
            }
            findViewById<TextView>(R.id.listText).text = textList
        }
    }

    /**
     * The spinner shown first stays up until something calls dismissInfinityProgress. This method
     * neither waits for the refresh nor updates the views itself.
     */
    fun refreshByServer() {
        showInfinityProgress()

        RecipeApplication.refreshToken(RefreshByServer(this))
    }

    /**
     * Wrapped in runOnUiThread so network callbacks can call it from any thread. The isShowing
     * check keeps repeated calls from stacking dialogs, and the isFinishing check avoids showing a
     * window for a closing activity. setCancelable(false) keeps back presses from closing the
     * spinner.
     */
    fun showInfinityProgress() {
        runOnUiThread {
            if (!::progressDialog.isInitialized)
                progressDialog = ProgressDialog(this@LightDetailActivity)

            if (!isFinishing && !progressDialog.isShowing) {
                progressDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                progressDialog.ownerActivity = this@LightDetailActivity
                progressDialog.setCancelable(false)
                progressDialog.show()
            }
        }
    }

    fun dismissInfinityProgress() {
        runOnUiThread {
            // Does nothing when no spinner was ever created, when it is already hidden, or when
            // the activity is finishing.
            if (!isFinishing && ::progressDialog.isInitialized && progressDialog.isShowing)
                progressDialog.dismiss()
        }
    }

    /**
     * 버전 비교를 해 주는 함수
     */
    private fun String.compareToVersion(version: String): Int {
        // Splits both strings on every non-digit and compares each receiver part numerically with
        // the part at the same position in version, counting a missing part there as 0. The first
        // difference returns -1 or 1, so "1.2.0" against "1.10.0" compares 2 with 10 and gives -1.
        // A receiver part that is not a number is skipped. When every part ties, String.compareTo
        // decides: equal text gives 0, and "1.0" against "1.0.0" gives the length difference -2.
        val pattern = Pattern.compile("[^0-9]")
        val versionParts = version.split(pattern)
        split(pattern).forEachIndexed { index, s ->
            s.toIntOrNull()?.compareTo(versionParts.getOrNull(index)?.toIntOrNull() ?: 0)?.takeIf { it != 0 }?.let { return it }
        }
        return compareTo(version)
    }

    /**
     * Runs on first start and on every return to this screen, so changes made elsewhere show up.
     * The database pass fills the views before the server refresh begins.
     */
    override fun onResume() {
        super.onResume()

        refreshByDatabase()
        // With no stored row for ddx there is nothing to show, so the screen closes.
        if (::deviceModel.isInitialized) refreshByServer() else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the enter animation slides this screen in from the
        // right. finish plays the reverse animation.
        overridePendingTransition(R.anim.from_right, R.anim.to_left)

        // A missing extras bundle keeps the field defaults. A bundle without a given key falls
        // back to 1, 1 or false.
        intent.extras?.let {
            hdx = it.getInt("hdx", 1)
            ddx = it.getInt("ddx", 1)
            hub = it.getBoolean("hub", false)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_light_detail)

        sqLiteManager = SQLiteManager(this)
        // This one writable connection serves every query in this class and in its dialogs.
        // onDestroy closes it together with the helper.
        sqLiteDatabase = sqLiteManager.writableDatabase
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        window.statusBarColor = ContextCompat.getColor(this, R.color.color10)

        findViewById<FrameLayout>(R.id.back).setOnClickListener {
            finish()
        }

        // The action sheet opens only when no other dialog is up.
        findViewById<FrameLayout>(R.id.more).setOnClickListener {
            if (!dialogShowing) {
                moreDialog = MoreDialog(this)
                moreDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                moreDialog.ownerActivity = this
                moreDialog.show()
            }
        }

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark)
        // The pull spinner's end offset is 30 dp converted to pixels for the current screen
        // density. Passing true as the first argument makes the spinner scale as it appears.
        swipeRefreshLayout.setProgressViewOffset(true, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt())
        // The swipe spinner stops at once, and the blocking progress dialog stands in for it while
        // refreshByServer runs.
        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = false
            refreshByServer()
        }

        // Both branches do the same work. From API 23 the scroll view's listener passes scrollY
        // in, while older versions read scrollY inside a view-tree scroll listener.
        if (Build.VERSION.SDK_INT >= 23) {
            findViewById<TopFadeEdgeScrollView>(R.id.scrollView).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
                if (scrollY in 0..100)
                    // The title fades in over the first 100 pixels of scroll. A scrollY of 40
                    // gives alpha 0.4, and past 100 the alpha stays at 1.
                    findViewById<TextView>(R.id.titleText).alpha = scrollY * 0.01f
                else if (scrollY == 0)
                    findViewById<TextView>(R.id.titleText).alpha = 0f
                else if (scrollY > 100)
                    findViewById<TextView>(R.id.titleText).alpha = 1f

                // Pull-to-refresh is enabled only at the very top, so a downward drag in the
                // middle of the content scrolls instead of starting a refresh.
                if (scrollY == 0) {
                    swipeRefreshLayout.isRefreshing = false
                    swipeRefreshLayout.isEnabled = true
                } else {
                    if (swipeRefreshLayout.isEnabled)
                        swipeRefreshLayout.isEnabled = false
                }
            })
        } else {
            findViewById<TopFadeEdgeScrollView>(R.id.scrollView).viewTreeObserver.addOnScrollChangedListener {
                val scrollY = findViewById<TopFadeEdgeScrollView>(R.id.scrollView).scrollY

                // Applies the same title fade and pull-to-refresh rule as the API 23 branch above.
                if (scrollY in 0..100)
                    findViewById<TextView>(R.id.titleText).alpha = scrollY * 0.01f
                else if (scrollY == 0)
                    findViewById<TextView>(R.id.titleText).alpha = 0f
                else if (scrollY > 100)
                    findViewById<TextView>(R.id.titleText).alpha = 1f

                if (scrollY == 0) {
                    swipeRefreshLayout.isRefreshing = false
                    swipeRefreshLayout.isEnabled = true
                } else {
                    if (swipeRefreshLayout.isEnabled)
                        swipeRefreshLayout.isEnabled = false
                }
            }
        }

        // Like the switch update card below, this card opens its prompt only when no other dialog
        // is up.
        findViewById<CardView>(R.id.updateCon).setOnClickListener {
            if (!dialogShowing) {
                firmwareUpdateDialog = FirmwareUpdateDialog(this)
                firmwareUpdateDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                firmwareUpdateDialog.ownerActivity = this
                firmwareUpdateDialog.show()
            }
        }

        findViewById<CardView>(R.id.switchUpdateCon).setOnClickListener {
            if (!dialogShowing) {
                switchUpdateDialog = SwitchUpdateDialog(this)
                switchUpdateDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                switchUpdateDialog.ownerActivity = this
                switchUpdateDialog.show()
            }
        }

        // Taps on an offline device are ignored here. refreshByDatabase also disables the icon
        // when the device is offline.
        findViewById<ImageView>(R.id.onOff).setOnClickListener {
            if (deviceModel.connectivity == "online")
                PowerToggleClickListener(this).onClick(it)
        }

        // One LayoutTransition with CHANGING enabled is shared by three containers. Size changes
        // caused by visibility switches therefore animate, such as the update card replacing the
        // version text.
        val layoutTransition = LayoutTransition().apply {
            enableTransitionType(LayoutTransition.CHANGING)
        }
        findViewById<LinearLayout>(R.id.controlBar).layoutTransition = layoutTransition
        findViewById<LinearLayout>(R.id.contentCon).layoutTransition = layoutTransition
        findViewById<RelativeLayout>(R.id.nameCon).layoutTransition = layoutTransition

        findViewById<AppCompatSeekBar>(R.id.brightness).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Stops the scroll view from taking over the touch while the thumb is dragged.
                // onStopTrackingTouch hands the touch back.
                findViewById<TopFadeEdgeScrollView>(R.id.scrollView).requestDisallowInterceptTouchEvent(true)
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // A new BrightnessSeekBarListener is built for each change. It receives fromUser,
                // which is false when refreshByDatabase sets the progress from code.
                BrightnessSeekBarListener(this@LightDetailActivity).onProgressChanged(seekBar, progress, fromUser)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The percent label is written again on release from the final progress, whatever
                // the connectivity.
                findViewById<TextView>(R.id.brightnessText).text = "${seekBar.progress}%"
                findViewById<TopFadeEdgeScrollView>(R.id.scrollView).requestDisallowInterceptTouchEvent(false)

                // Releasing the bar sends the brightness only for an online device.
                if (deviceModel.connectivity == "online")
                    BrightnessSeekBarListener(this@LightDetailActivity).onStopTrackingTouch(seekBar)
            }
        })
        findViewById<AppCompatSeekBar>(R.id.color).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                findViewById<TopFadeEdgeScrollView>(R.id.scrollView).requestDisallowInterceptTouchEvent(true)
            }

            // Moving the color bar does nothing until release. Only the final value is handed on,
            // and only for an online device.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                findViewById<TopFadeEdgeScrollView>(R.id.scrollView).requestDisallowInterceptTouchEvent(false)

                if (deviceModel.connectivity == "online")
                    ColorSeekBarListener(this@LightDetailActivity).onStopTrackingTouch(seekBar)
            }
        })
    }

    /**
     * The back control and every finish call in this class pass through here, so each exit plays
     * the slide-out animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    /**
     * Closes the connection before the helper. The isInitialized check covers an activity
     * destroyed before onCreate assigned the connection.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (::sqLiteDatabase.isInitialized) {
            if (sqLiteDatabase.isOpen)
                sqLiteDatabase.close()
        }

        sqLiteManager.close()
    }

    /**
     * A borderless spinner sized to its content. The indeterminate drawable is tinted to color4
     * with SRC_IN, so only its shape takes the color.
     */
    inner class ProgressDialog(context: Context): Dialog(context) {
        init {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.setContentView(R.layout.dialog_progress)

            this.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.color4), PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Asks the user to set the device up again. OK closes the dialog and moves on to
     * AddLightActivity. This dialog does not touch dialogShowing.
     */
    inner class OneButtonDialog(context: Context, isHub: Boolean): Dialog(context) {
        val oneButtonDialog: OneButtonDialog = this
        val activity = this@LightDetailActivity
        init {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.setContentView(R.layout.dialog_one_button)

            this.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            findViewById<TextView>(R.id.titleText).text = getString(R.string.dialog_title_need_to_initial)
            findViewById<FrameLayout>(R.id.ok).setOnClickListener {
                oneButtonDialog.dismiss()

                // The device is re-registered through AddLightActivity, as a hub or as a light behind its hub
                // (the hub's values as the edit list passes them), and this screen closes. isHub is the hub
                // value passed when the dialog was built.
                val intent = Intent(this@LightDetailActivity, AddLightActivity::class.java).apply {
                    putExtra("settingWifi", true)
                    putExtra("fromLightDetail", true)
                    putExtra("hub", isHub)
                    putExtra("type", if (isHub) "hub" else "lights")
                    putExtra("hdx", hdx)
                    putExtra("hubId", deviceModel.hid)
                    // Reads the hub row for hdx. When no such row exists, productId and gatewayId
                    // are left out of the intent.
                    sqLiteDatabase.rawQuery(String.format(getString(R.string.query_select_hub_by_hdx), hdx), null).use {
                        if (it.moveToFirst()) {
                            putExtra("productId", it.getInt(it.getColumnIndex("productId")))
                            putExtra("gatewayId", it.getInt(it.getColumnIndex("gatewayId")))
                        }
                    }
                }
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * A bottom sheet of device actions. Its show override decides which actions appear for the
     * current device. Building the sheet sets dialogShowing, and dismissing it clears the flag.
     */
    inner class MoreDialog(context: Context) : BottomSheetDialog(context, R.style.WhiteNavigationBarBottomSheetDialog) {
        val moreDialog: MoreDialog = this
        val activity = this@LightDetailActivity
        init {
            dialogShowing = true

            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.setContentView(R.layout.dialog_light_more)

            findViewById<LinearLayout>(R.id.rename)!!.setOnClickListener {
                // Dismissing the sheet first clears dialogShowing, which lets the check below pass
                // and open the rename dialog. With the order swapped, the flag would still be true
                // and nothing would open.
                moreDialog.dismiss()

                if (!dialogShowing) {
                    renameDialog = RenameDialog(context)
                    renameDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    renameDialog.ownerActivity = this@LightDetailActivity
                    renameDialog.show()
                }
            }
            // The default-state, Wi-Fi and change-hub actions are handled by separate listener
            // classes. Each receives this sheet, and two of them also receive its context.
            findViewById<LinearLayout>(R.id.saveState)!!.setOnClickListener(MoreDialogDefaultModeListener(this))
            findViewById<LinearLayout>(R.id.changeWifi)!!.setOnClickListener(ChangeWifiClickListener(this, context))
            findViewById<LinearLayout>(R.id.addSwitch)!!.setOnClickListener {
                moreDialog.dismiss()

                // The same menu entry adds a switch when addOn is "{}" and removes the attached
                // one otherwise. show sets the entry's label to match.
                if (deviceModel.addOn == "{}") {
                    if (!dialogShowing) {
                        addSwitchDialog = AddSwitchDialog(context)
                        addSwitchDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        addSwitchDialog.ownerActivity = this@LightDetailActivity
                        addSwitchDialog.show()
                    }
                } else {
                    if (!dialogShowing) {
                        deleteSwitchDialog = DeleteSwitchDialog(context)
                        deleteSwitchDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        deleteSwitchDialog.ownerActivity = this@LightDetailActivity
                        deleteSwitchDialog.show()
                    }
                }
            }
            findViewById<LinearLayout>(R.id.changeLight)!!.setOnClickListener(ChangeHubClickListener(this, context))
            findViewById<LinearLayout>(R.id.deleteLight)!!.setOnClickListener {
                moreDialog.dismiss()
                if (!dialogShowing) {
                    deleteDialog = DeleteDialog(context)
                    deleteDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    deleteDialog.ownerActivity = this@LightDetailActivity
                    deleteDialog.show()
                }
            }
        }

        /**
         * Runs after super.show so the sheet's views exist. Labels and visibility come from
         * deviceModel and hub at that moment.
         */
        override fun show() {
            super.show()

            if (deviceModel.addOn == "{}")
                findViewById<TextView>(R.id.switchText)!!.text = getString(R.string.add_switch)
            else
                findViewById<TextView>(R.id.switchText)!!.text = getString(R.string.delete_switch)

            if (hub)
                findViewById<LinearLayout>(R.id.changeWifi)!!.visibility = View.VISIBLE
            else
                findViewById<LinearLayout>(R.id.changeWifi)!!.visibility = View.GONE

            // Online: default state is hidden when contents has no version or when
            // compareToVersion against "1.0.0" returns -1, so "0.9.8" hides it and "1.2.0" shows
            // it. Change hub is hidden. Offline: default state is hidden and change hub appears
            // only for a hub.
            if (deviceModel.connectivity == "online") {
                val jsonObject = JSONObject(deviceModel.contents)
                if (jsonObject.has("version"))
                    if (jsonObject.getString("version").compareToVersion("1.0.0") == -1) {
                        findViewById<LinearLayout>(R.id.saveState)!!.visibility = View.GONE
                    } else {
                        findViewById<LinearLayout>(R.id.saveState)!!.visibility = View.VISIBLE
                    }
                else
                    findViewById<LinearLayout>(R.id.saveState)!!.visibility = View.GONE

                findViewById<LinearLayout>(R.id.changeLight)!!.visibility = View.GONE
            } else if (deviceModel.connectivity == "offline") {
                findViewById<LinearLayout>(R.id.saveState)!!.visibility = View.GONE

                if (hub)
                    findViewById<LinearLayout>(R.id.changeLight)!!.visibility = View.VISIBLE
                else
                    findViewById<LinearLayout>(R.id.changeLight)!!.visibility = View.GONE
            }
        }

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Edits the device name, showing an n/10 count and enabling Save only for an accepted name.
     * RenameConfirmClickListener carries out the save. The dialog keeps its own InputMethodManager
     * to show the keyboard in show and hide it in dismiss.
     */
    inner class RenameDialog(context: Context): Dialog(context) {
        val renameDialog: RenameDialog = this
        val activity = this@LightDetailActivity
        lateinit var inputMethodManager: InputMethodManager
        init {
            dialogShowing = true

            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.setContentView(R.layout.dialog_rename)

            this.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The current name is preloaded with the cursor at its end, and the count is drawn for
            // it.
            findViewById<EditText>(R.id.nameEdit).setText(deviceModel.name)
            findViewById<EditText>(R.id.nameEdit).setSelection(findViewById<EditText>(R.id.nameEdit).text.length)
            findViewById<TextView>(R.id.nameEditCount).text = "${findViewById<EditText>(R.id.nameEdit).length()}/10"

            // Matches any character other than ASCII letters, digits, Hangul syllables and
            // whitespace.
            val pattern = Pattern.compile("[^A-Za-z0-9가-힣\\s]")
            findViewById<EditText>(R.id.nameEdit).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable) {
                    // After every change, restarts the keyboard's input session for the field and
                    // moves the cursor to the end.
                    inputMethodManager.restartInput(findViewById<EditText>(R.id.nameEdit))
                    findViewById<EditText>(R.id.nameEdit).setSelection(findViewById<EditText>(R.id.nameEdit).text.length)

                    // Empty text shows the hint, a 0/10 count and a gray underline, and disables
                    // Save.
                    if (findViewById<EditText>(R.id.nameEdit).text.isEmpty()) {
                        findViewById<EditText>(R.id.nameEdit).hint = getString(R.string.joining_name_hint)
                        findViewById<TextView>(R.id.nameEditCount).text = "0/10"
                        findViewById<View>(R.id.divider).background = ContextCompat.getDrawable(context, R.drawable.bg_edit_under_gray)

                        findViewById<FrameLayout>(R.id.save).isEnabled = false
                    } else {
                        var str = editable.toString()

                        val matcher = pattern.matcher(str)
                        // A single forbidden character strips every space as well as every
                        // forbidden character, so "Desk-1 lamp" becomes "Desk1lamp". setText runs
                        // this watcher again on the cleaned text, and the return leaves the rest
                        // of the work to that nested call.
                        if (matcher.find()) {
                            str = str.replace(" ", "")
                            str = str.replace("[^A-Za-z0-9가-힣\\s]".toRegex(), "")

                            findViewById<EditText>(R.id.nameEdit).setText(str)
                            findViewById<EditText>(R.id.nameEdit).setSelection(findViewById<EditText>(R.id.nameEdit).text.length)
                            return
                        }

                        // Text longer than 10 characters skips the rest, so the count, underline
                        // and Save keep their previous state.
                        if (str.length <= 10) {
                            val array = str.toCharArray()

                            var count = 0
                            // Weighs the name: characters with codes 0 through 0x80 count 1 and
                            // all others count 2. "조명 A" weighs 2 + 2 + 1 + 1 = 6, which is within
                            // the limit of 10.
                            for (value in array) {
                                count += if (value.code in 0x0000..0x0080) { // 1byte
                                    1
                                } else { // 2byte (for korean)
                                    2
                                }
                            }

                            // A name within the limit gets the live count, the accent underline,
                            // and an enabled Save with its accent background.
                            if (count <= 10) {
                                findViewById<TextView>(R.id.nameEditCount).text = "${findViewById<EditText>(R.id.nameEdit).length()}/10"
                                findViewById<View>(R.id.divider).background = ContextCompat.getDrawable(context, R.drawable.bg_edit_accent)

                                findViewById<FrameLayout>(R.id.save).isEnabled = true
                                findViewById<FrameLayout>(R.id.save).background = ContextCompat.getDrawable(context, R.drawable.bg_click_round_accent)
                            } else {
                                // Over the limit, index counts how many leading characters fit in
                                // a weight of 10. For "가나다라마바" (weight 12), five characters reach
                                // 10 and the sixth makes 12 and breaks the loop, so the text
                                // becomes "가나다라마".
                                var index = 0

                                var number = 0
                                for (value in array) {
                                    number += if (value.code in 0x0000..0x0080) { // 1byte
                                        1
                                    } else { // 2byte (for korean)
                                        2
                                    }

                                    if (number <= 10)
                                        ++index
                                    else
                                        break
                                }

                                // setText runs this watcher again on the shorter text. The red
                                // underline and disabled Save set after it are what remain when
                                // this call returns.
                                findViewById<EditText>(R.id.nameEdit).setText(str.substring(0 .. index - 1))
                                findViewById<EditText>(R.id.nameEdit).setSelection(findViewById<EditText>(R.id.nameEdit).text.length)
                                findViewById<TextView>(R.id.nameEditCount).text = "${findViewById<EditText>(R.id.nameEdit).length()}/10"
                                findViewById<View>(R.id.divider).background = ContextCompat.getDrawable(context, R.drawable.bg_edit_accent_red)

                                findViewById<FrameLayout>(R.id.save).isEnabled = false
                                findViewById<FrameLayout>(R.id.save).background = ContextCompat.getDrawable(context, R.drawable.bg_click_round_dark_blue_10)
                            }
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener {
                renameDialog.dismiss()
            }
            // Save starts disabled, and the watcher enables it once an edited name passes the
            // checks.
            findViewById<FrameLayout>(R.id.save).isEnabled = false
            findViewById<FrameLayout>(R.id.save).setOnClickListener(RenameConfirmClickListener(this, context))
        }

        /**
         * The keyboard request is posted so it runs after the dialog window has attached and focus
         * has landed on the field.
         */
        override fun show() {
            super.show()

            findViewById<EditText>(R.id.nameEdit).requestFocus()
            findViewById<EditText>(R.id.nameEdit).post {
                inputMethodManager.showSoftInput(findViewById<EditText>(R.id.nameEdit), 0)
            }
        }

        /**
         * Hides the keyboard while the field still has its window token. It then clears the text,
         * which runs the watcher's empty branch, before the dialog goes away.
         */
        override fun dismiss() {
            inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.nameEdit).windowToken, 0)
            findViewById<EditText>(R.id.nameEdit).setText("")

            if (findViewById<EditText>(R.id.nameEdit).hasFocus())
                findViewById<EditText>(R.id.nameEdit).clearFocus()

            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * A full-screen dialog that registers and then searches for a switch for this device, with its
     * theme picked from hub when built. While addFinish is false, dismiss sends a cancel.
     * scanSwitchTimer bounds the search. cancelingSwitch, once cancelSwitch sets it, stops new
     * scans and makes a late registration success do nothing.
     */
    inner class AddSwitchDialog(context: Context): Dialog(context, if (hub) R.style.FullScreenDialogBlackText else R.style.FullScreenDialog) {
        val addSwitchDialog: AddSwitchDialog = this
        val activity = this@LightDetailActivity
        var addFinish = false
        var scanSwitchTimer: CountDownTimer? = null
        var cancelingSwitch = false
        init {
            dialogShowing = true

            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.setContentView(R.layout.dialog_add_switch)

            this.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

            findViewById<ProgressBar>(R.id.switchProgress).indeterminateDrawable.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)

            val layoutTransition = LayoutTransition()
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
            layoutTransition.setDuration(100)
            findViewById<LinearLayout>(R.id.refreshCon).layoutTransition = layoutTransition

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener {
                addSwitchDialog.dismiss()
            }
            // Retry shows the progress and hides the retry row, then starts a new scan.
            // startScanSwitch returns at once if a cancel has already been sent.
            findViewById<LinearLayout>(R.id.refresh).setOnClickListener {
                findViewById<ProgressBar>(R.id.switchProgress).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.refresh).visibility = View.GONE

                addSwitchDialog.startScanSwitch()
            }
        }

        /**
         * Shows the blocking spinner and lets RecipeApplication.refreshToken run StartScanSwitch,
         * which sends the registration request.
         */
        fun startScanSwitch() {
            if (cancelingSwitch)
                return

            showInfinityProgress()
            RecipeApplication.refreshToken(StartScanSwitch(this))
        }

        /**
         * Sets cancelingSwitch before the cancel request goes out, so callbacks that arrive
         * afterwards see it.
         */
        fun cancelSwitch() {
            cancelingSwitch = true
            RecipeApplication.refreshToken(CancelSwitchAction(this))
        }

        /**
         * Opening the dialog starts a scan straight away.
         */
        override fun show() {
            super.show()

            startScanSwitch()
        }

        /**
         * Stops the timer and hides the progress, so a late search error finds it gone. A cancel
         * is sent unless addFinish is set.
         */
        override fun dismiss() {
            scanSwitchTimer?.cancel()
            findViewById<ProgressBar>(R.id.switchProgress).visibility = View.GONE
            findViewById<LinearLayout>(R.id.refresh).visibility = View.GONE

            if (!addFinish)
                cancelSwitch()

            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * A yes/no confirmation. DeleteSwitchClickListener receives the dialog and handles Yes.
     */
    inner class DeleteSwitchDialog(context: Context): Dialog(context) {
        val deleteSwitchDialog: DeleteSwitchDialog = this
        val activity = this@LightDetailActivity
        init {
            dialogShowing = true

            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.setContentView(R.layout.dialog_two_button)

            this.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            findViewById<TextView>(R.id.title).text = getString(R.string.dialog_title_delete_switch)
            findViewById<TextView>(R.id.cancelText).text = getString(R.string.dialog_button_no)
            findViewById<TextView>(R.id.okText).text = getString(R.string.dialog_button_yes)

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener {
                deleteSwitchDialog.dismiss()
            }
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(DeleteSwitchClickListener(this))
        }

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Confirms deleting this device. The title holds the quoted name, the hub word only for a hub,
     * and then the lights word. LightDetailActivityDeleteDialogClickListener handles Yes.
     */
    inner class DeleteDialog(context: Context): Dialog(context) {
        val deleteDialog: DeleteDialog = this
        val activity = this@LightDetailActivity
        init {
            dialogShowing = true

            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.setContentView(R.layout.dialog_two_button)

            this.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            findViewById<TextView>(R.id.title).text = String.format(getString(R.string.dialog_title_delete_list), "'${deviceModel.name}' ${if (hub) getString(R.string.hub_lower_case) + " " else ""}${getString(R.string.lights_lower_case)}")
            findViewById<TextView>(R.id.cancelText).text = getString(R.string.dialog_button_no)
            findViewById<TextView>(R.id.okText).text = getString(R.string.dialog_button_yes)

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener {
                deleteDialog.dismiss()
            }
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(LightDetailActivityDeleteDialogClickListener(this, context))
        }

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * A yes/later prompt for a firmware update. FirmwareUpdateClickListener receives the dialog
     * and handles Yes.
     */
    inner class FirmwareUpdateDialog(context: Context): Dialog(context) {
        val firmwareUpdateDialog: FirmwareUpdateDialog = this
        val activity = this@LightDetailActivity
        init {
            dialogShowing = true

            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.setContentView(R.layout.dialog_two_button)

            this.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            findViewById<TextView>(R.id.title).text = getString(R.string.dialog_title_firmware_update)
            findViewById<TextView>(R.id.cancelText).text = getString(R.string.dialog_button_later)
            findViewById<TextView>(R.id.okText).text = getString(R.string.dialog_button_yes)

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener {
                firmwareUpdateDialog.dismiss()
            }
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(FirmwareUpdateClickListener(this))
        }

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Confirms a switch firmware update. OK closes the dialog first and then reads the switch
     * connectivity from addOn. Online goes on to SwitchUpdateDialogConfirmListener, and anything
     * else shows a network toast.
     */
    inner class SwitchUpdateDialog(context: Context): Dialog(context) {
        val switchUpdateDialog: SwitchUpdateDialog = this
        val activity = this@LightDetailActivity
        init {
            dialogShowing = true

            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.setContentView(R.layout.dialog_switch_update)

            this.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener {
                switchUpdateDialog.dismiss()
            }
            findViewById<FrameLayout>(R.id.ok).setOnClickListener {
                switchUpdateDialog.dismiss()

                if (JSONObject(deviceModel.addOn).getString("connectivity") == "online")
                    SwitchUpdateDialogConfirmListener(this).onClick(it)
                else
                    Toast.makeText(this@LightDetailActivity, getString(R.string.network_connection_check), Toast.LENGTH_LONG).show()
            }
        }

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }
    }



    /**
     * A function object handed to refreshToken. Invoking it sends the switch registration. The
     * body is {"allocated": {...}}, holding hubId set to the hid for a hub device, or nodeId set
     * to the did otherwise.
     */
    class StartScanSwitch(val dialog: AddSwitchDialog): ()->Unit{

        override fun invoke(){
            dialog.findViewById<LinearLayout>(R.id.refresh).visibility=View.GONE
            val allocated: JSONObject= JSONObject()

            if(dialog.activity.hub){
                allocated.put("hubId", dialog.activity.deviceModel.hid)

            }else{
                allocated.put("nodeId", dialog.activity.deviceModel.did)

            }

            val jsonParams:JSONObject= JSONObject()
            // In the registration request below, method 2 is Volley's PUT, and jsonParams is
            // passed to it twice.
            jsonParams.put("allocated", allocated)
            // Register the switch, then search for it once registration succeeds.
            val postRequest =object: ScanSwitchRequest(this@StartScanSwitch, jsonParams, 2, "https://api.lighting.example/prod/switches/enter", jsonParams,
                    Response.Listener<JSONObject> { response ->

                        dialog.activity.dismissInfinityProgress()

                        // A cancel sent while registration was in flight turns its success into a
                        // no-op, apart from dropping the spinner.
                        if(dialog.cancelingSwitch)
                            return@Listener
                        // The two-argument setProgress, which can skip the animation, exists only
                        // from API 24. Older versions use the one-argument form.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                            dialog.findViewById<ProgressBar>(R.id.switchProgress).setProgress(0,false)
                        }else{
                            dialog.findViewById<ProgressBar>(R.id.switchProgress).setProgress(0)
                        }
                        dialog.findViewById<ProgressBar>(R.id.switchProgress).visibility = View.VISIBLE

                        // Any timer left from an earlier scan is stopped before a new one replaces
                        // it.
                        dialog.scanSwitchTimer?.cancel()
                        //25 seconds
                        val handler = ScanSwitchHandler(this@StartScanSwitch, jsonParams)
                        // Runs 25000 ms in total with a tick every 100 ms, so at most 250 ticks.
                        // The same handler is shared with the search response listener below.
                        dialog.scanSwitchTimer=ScanSwitchCountDownTimer(handler, 25000,100).start()

                        // The search is a POST (method 1) that sends the same body as the
                        // registration.
                        var postRequest = object : ScanSwitchStatusRequest(handler, 1, "https://api.lighting.example/prod/switches/search", jsonParams,
                                Response.Listener<JSONObject> { response ->
                                    ScanSwitchResponseListener(handler).onResponse(response)
                                },
                                Response.ErrorListener {
                                    // handle error
                                    if(dialog.findViewById<ProgressBar>(R.id.switchProgress).visibility == View.VISIBLE){
                                        // Reached only while the progress bar is visible. Once
                                        // dismiss or another path has hidden the bar, a late
                                        // search error is ignored.
                                        dialog.scanSwitchTimer?.cancel()
                                        dialog.findViewById<ProgressBar>(R.id.switchProgress).visibility = View.GONE
                                        dialog.findViewById<LinearLayout>(R.id.refresh).visibility=View.VISIBLE
                                        dialog.cancelSwitch()

                                        Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_search_again_switch), Toast.LENGTH_SHORT).show()
                                    }
                                }) {


                        }
                        // Uses a 20-second timeout with no retries, which fits inside the timer's
                        // 25-second window.
                        postRequest.retryPolicy = DefaultRetryPolicy(
                                20000,
                                0,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                        // Add the request to the RequestQueue.
                        RecipeApplication.requestQueue.add(postRequest)
                    },
                    Response.ErrorListener {
                        // handle error
                        dialog.findViewById<LinearLayout>(R.id.refresh).visibility=View.VISIBLE
                        // A failed registration shows the retry row and sends a cancel before the
                        // cause is checked.
                        dialog.cancelSwitch()

                        // A timeout reports failure, reloads the screen from the server and closes
                        // the dialog. Closing runs dismiss, which calls cancelSwitch while
                        // addFinish is false.
                        if(it is TimeoutError){
                            Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_register_switch_fail), Toast.LENGTH_SHORT).show()
                            dialog.activity.refreshByServer()
                            dialog.addSwitchDialog.dismiss()
                        }else{
                            // An error body that contains "not found" once decoded as UTF-8 closes
                            // the whole screen instead. Any other body, or no body, takes the
                            // generic failure path.
                            if(it.networkResponse != null && it.networkResponse.data.isNotEmpty()){
                                var errmsg=it.networkResponse.data.toString(charset = Charsets.UTF_8)
                                if(errmsg.contains("not found")){
                                    dialog.activity.dismissInfinityProgress()
                                    Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_not_found_lighting), Toast.LENGTH_SHORT).show()
                                    dialog.activity.finish()
                                    return@ErrorListener
                                }
                            }
                            Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_register_switch_fail), Toast.LENGTH_SHORT).show()
                            dialog.activity.refreshByServer()
                            dialog.addSwitchDialog.dismiss()
                        }
                    }){
            }

            // Registration uses the same 20-second timeout with no retries.
            postRequest.retryPolicy = DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
// Add the request to the RequestQueue.
            RecipeApplication.requestQueue.add(postRequest)
        }
    }

    /**
     * A string request for the delete confirmation, where owner keeps the listener that built it.
     * Volley asks for the headers when it sends the request, so the bearer value comes from the
     * session's access token at that moment.
     */
    class DeleteConfirmRequest(val owner: LightDetailActivityDeleteDialogClickListener, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener?) :StringRequest(method,url,listener,errorListener){

        override fun getHeaders(): MutableMap<String, String> {

            var headers: MutableMap<String,String> = HashMap<String, String>()

            val accessToken = RecipeApplication.cognitoUserSession.accessToken
            val token=accessToken.jwtToken


            headers.put("Authorization","Bearer "+token)
            headers.put("Content-Type","application/json")


            return headers
        }

        /**
         * Decodes the body as UTF-8 whatever charset the response headers name, and builds the
         * cache entry from those headers.
         */
        override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
            try {
                val jsonString = String(
                        response.data,
                        Charset.forName("UTF-8")
                )
                return Response.success(
                        jsonString,
                        HttpHeaderParser.parseCacheHeaders(response)
                )
            } catch (uee: UnsupportedEncodingException) {
                return super.parseNetworkResponse(response)
            }

        }
    }

    /**
     * Closes the delete dialog through the dialog's own reference to itself.
     */
    class DeleteDialogClickListener(private val dialog: DeleteDialog): View.OnClickListener{
        override fun onClick(view: View){
            dialog.deleteDialog.dismiss()
        }
    }

    /**
     * Sends the same headers and uses the same UTF-8 parsing as DeleteConfirmRequest. It also
     * carries the activity and a savedResponse string alongside the request.
     */
    class DeleteResponseRequest(val owner: LightDetailActivity, private val savedResponse: String, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener?) :StringRequest(method,url,listener,errorListener){


    override fun getHeaders(): MutableMap<String, String> {

        var headers: MutableMap<String,String> = HashMap<String, String>()

        val accessToken = RecipeApplication.cognitoUserSession.accessToken
        val token=accessToken.jwtToken


        headers.put("Authorization","Bearer "+token)
        headers.put("Content-Type","application/json")


        return headers
    }

        override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
            try {
                val jsonString = String(
                        response.data,
                        Charset.forName("UTF-8")
                )
                return Response.success(
                        jsonString,
                        HttpHeaderParser.parseCacheHeaders(response)
                )
            } catch (uee: UnsupportedEncodingException) {
                return super.parseNetworkResponse(response)
            }

        }


}
}
