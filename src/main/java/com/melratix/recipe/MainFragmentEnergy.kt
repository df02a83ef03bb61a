/*
 * A fragment that shows the current account's demand-response (DR) page and its hub state, built
 * from the local SQLite database and then refreshed from the server. refreshByDatabase finds the
 * account row whose id matches the one saved in shared preferences. From that row it picks the
 * visible page and the switch state. It then loads the hubs for the account's mainHdx into
 * hubModel, and the devices of the matching hub into deviceModel. Whether the hub device is online
 * decides if the switch is enabled. onCreateView opens the database and onDestroyView closes it,
 * so every refresh must run between those two calls; onResume runs the database refresh first and
 * the server refresh second.
 */
package com.melratix.recipe

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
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
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customView.TopFadeEdgeScrollView
import com.melratix.recipe.manager.SQLiteManager
import com.melratix.recipe.model.DeviceModel
import com.melratix.recipe.model.HubModel

import android.database.SQLException

import org.json.JSONArray

class MainFragmentEnergy : Fragment() {
    lateinit var mainActivity: MainActivity
    lateinit var sqLiteDatabase: SQLiteDatabase
    /**
     * Lets other code check whether onCreateView has assigned the database yet, since reading the
     * lateinit property before that throws.
     */
    val sqLiteDatabaseInitialized get() = this::sqLiteDatabase.isInitialized
    private lateinit var sqLiteManager: SQLiteManager

    /**
     * Both lists are refilled by refreshByDatabase: hubModel with the hubs of mainHdx, deviceModel
     * only with the devices of the hub whose hdx equals mainHdx.
     */
    val hubModel: MutableList<HubModel> = mutableListOf()
    val deviceModel: MutableList<DeviceModel> = mutableListOf()
    var hdxList: JSONArray = JSONArray()
    var mainHdx = 0

    /**
     * Mirrors the forceDR column of the matching account row, and is left unchanged when no row
     * matches the saved id.
     */
    var forceDR = false
    /**
     * Reset to false at the start of each database refresh; it decides whether the onOff switch is
     * enabled.
     */
    private var hubConnected = false

    /**
     * Root view inflated in onCreateView; every view lookup in this fragment goes through it.
     */
    lateinit var layout: View

    internal fun refreshByDatabase() {
        val sharedPreferences = mainActivity.getSharedPreferences(mainActivity.packageName, Context.MODE_PRIVATE)

        // Resetting first means that when no account row matches, the hub query runs with 0 and
        // the switch ends up disabled.
        mainHdx = 0
        hubConnected = false

        try {
            sqLiteDatabase.rawQuery(mainActivity.getString(R.string.query_select_account), null).use {
                while (it.moveToNext()) {
                    // Only the row whose id equals the id saved in shared preferences is applied;
                    // if several rows match, the last one read sets the page and the fields.
                    if (sharedPreferences.getString("id", "") == it.getString(it.getColumnIndex("id"))) {
                        mainHdx = it.getInt(it.getColumnIndex("mainHdx"))

                        // The flags are stored as integers, and any value above 0 counts as true.
                        val agreeDR = it.getInt(it.getColumnIndex("agreeDR")) > 0
                        val pushDR = it.getInt(it.getColumnIndex("pushDR")) > 0
                        val nationalDR = it.getInt(it.getColumnIndex("forceDR")) > 0

                        forceDR = nationalDR

                        // For example, agreeDR=1, forceDR=0 and pushDR=1 shows page_1 with the
                        // switch visible and checked and the participation text; agreeDR=0 shows
                        // page_0 whatever the other flags are.
                        when (agreeDR) {
                            true -> {
                                layout.findViewById<LinearLayout>(R.id.page_0).visibility = View.GONE
                                layout.findViewById<LinearLayout>(R.id.page_1).visibility = View.VISIBLE

                                when(nationalDR) {
                                    true -> {
                                        layout.findViewById<TextView>(R.id.onOffText).text = getString(R.string.national_dr_participating)
                                        layout.findViewById<SwitchCompat>(R.id.onOff).visibility = View.GONE
                                    }
                                    false -> {
                                        layout.findViewById<TextView>(R.id.onOffText).text = if (pushDR) getString(R.string.national_dr_participation) else getString(R.string.national_dr)
                                        layout.findViewById<SwitchCompat>(R.id.onOff).visibility = View.VISIBLE
                                        // The checked-change listener from onCreateView is already
                                        // attached, so changing isChecked here also invokes it
                                        // whenever the value differs.
                                        layout.findViewById<SwitchCompat>(R.id.onOff).isChecked = pushDR
                                    }
                                }
                            }
                            false -> {
                                layout.findViewById<LinearLayout>(R.id.page_0).visibility = View.VISIBLE
                                layout.findViewById<LinearLayout>(R.id.page_1).visibility = View.GONE
                            }
                        }
                    }
                }
            }

            val hubQuery = mainActivity.getString(R.string.query_select_hub_by_hdx)
            // The account's mainHdx is filled into the query template from the string resources.
            val hubRawQuery = String.format(hubQuery, mainHdx)

            // The list is cleared only inside this block, so if the query itself throws, the
            // previous hub entries remain.
            sqLiteDatabase.rawQuery(hubRawQuery, null).use { hubCursor ->
                hubModel.clear()

                while (hubCursor.moveToNext()) {
                    val hubHdx = hubCursor.getInt(hubCursor.getColumnIndex("hdx"))

                    hubModel.add(
                        HubModel(
                            hubHdx,
                            hubCursor.getString(hubCursor.getColumnIndex("hid")),
                            hubCursor.getInt(hubCursor.getColumnIndex("productId")),
                            hubCursor.getInt(hubCursor.getColumnIndex("gatewayId")),
                            hubCursor.getInt(hubCursor.getColumnIndex("editable")) > 0
                        )
                    )

                    // Devices are read only for the hub that matches mainHdx; other hubs are
                    // listed without their devices.
                    if (mainHdx == hubHdx) {
                        val deviceQuery = mainActivity.getString(R.string.query_select_device_by_hdx)
                        val deviceRawQuery = String.format(deviceQuery, hubHdx)

                        sqLiteDatabase.rawQuery(deviceRawQuery, null).use { deviceCursor ->
                            deviceModel.clear()

                            while (deviceCursor.moveToNext()) {
                                val type = deviceCursor.getString(deviceCursor.getColumnIndex("type"))
                                val connectivity =
                                    deviceCursor.getString(deviceCursor.getColumnIndex("connectivity"))
                                // A substring match, so any type string containing "hub" counts.
                                val hub = type.contains("hub")

                                if (hub) {
                                    // Taken from a device whose type contains "hub"; with several
                                    // such devices the last one decides, and with none it stays
                                    // false from the reset at the start of this refresh.
                                    hubConnected = connectivity == "online"
                                }

                                deviceModel.add(
                                    DeviceModel(
                                        deviceCursor.getInt(deviceCursor.getColumnIndex("ddx")),
                                        hubHdx,
                                        deviceCursor.getString(deviceCursor.getColumnIndex("hid")),
                                        deviceCursor.getString(deviceCursor.getColumnIndex("did")),
                                        deviceCursor.getString(deviceCursor.getColumnIndex("address")),
                                        type,
                                        deviceCursor.getString(deviceCursor.getColumnIndex("name")),
                                        deviceCursor.getString(deviceCursor.getColumnIndex("contents")),
                                        connectivity,
                                        deviceCursor.getInt(deviceCursor.getColumnIndex("sequence")),
                                        deviceCursor.getString(deviceCursor.getColumnIndex("addOn"))
                                    )
                                )
                            }
                        }
                    }
                }
            }
        } catch (e: SQLException) {
            // SQL errors are only logged, and the view updates below still run with whatever was
            // collected before the failure.
            e.printStackTrace()
        }

        // requireView returns the same root as layout here; the switch is usable only when a hub
        // device reported "online".
        requireView().findViewById<SwitchCompat>(R.id.onOff).isEnabled = hubConnected

        // With at least one hub, the plus action and the linkCon overlay are hidden. With none,
        // the firmware-update state in RecipeApplication is reset and the overlay is shown.
        when(hubModel.size > 0) {
            true -> {
                mainActivity.invisiblePlus()
                layout.findViewById<FrameLayout>(R.id.linkCon).visibility = View.GONE
            }
            false -> {
                RecipeApplication.firmwareUpdate = false
                RecipeApplication.firmwareUpdateTryCount = 6
                RecipeApplication.firmwareVersion = ""

                mainActivity.visiblePlus()
                layout.findViewById<FrameLayout>(R.id.linkCon).visibility = View.VISIBLE
            }
        }
    }

    /**
     * The spinner stays up until MainFragmentEnergyRefreshByServerAction's chain ends (devices, DR
     * state, DR period) and reloads the page, or fails.
     */
    internal fun refreshByServer() {
        showInfinityProgress()
        RecipeApplication.refreshToken(MainFragmentEnergyRefreshByServerAction(this))
    }

    /**
     * Opens the hub registration screen only when no hub is loaded, so with a hub present the call
     * does nothing.
     */
    fun add() {
        if (hubModel.size <= 0) {
            startActivityForResult(Intent(mainActivity, AddLightActivity::class.java).putExtra("type", "hub"), 0)
        }
    }

    /**
     * Posts to the UI thread so it can be called from background callbacks. It lazily creates one
     * dialog that is reused, and the isShowing check stops a second show while one is up.
     */
    internal fun showInfinityProgress() {
        mainActivity.runOnUiThread {
            if (progressDialog == null) {
                progressDialog = ProgressDialog(mainActivity)
            }

            // The dialog is not shown while the activity is finishing, since its window is going
            // away.
            if (!mainActivity.isFinishing && !progressDialog!!.isShowing) {
                progressDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                progressDialog!!.setOwnerActivity(mainActivity)
                progressDialog!!.setCancelable(false)
                progressDialog!!.show()
            }
        }
    }

    /**
     * Also goes through the UI thread. It does nothing when no dialog was ever created or when it
     * is not showing.
     */
    internal fun dismissInfinityProgress() {
        mainActivity.runOnUiThread {
            if (!mainActivity.isFinishing) {
                if (progressDialog != null) {
                    if (progressDialog!!.isShowing) {
                        progressDialog!!.dismiss()
                    }
                }
            }
        }
    }

    /**
     * Landscape hides the title and image and shows description4Con instead of description5Con,
     * and portrait does the reverse; any other orientation value leaves visibility unchanged.
     */
    private fun checkOrientation() {
        when(resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                layout.findViewById<TextView>(R.id.drTitle).visibility = View.GONE
                layout.findViewById<FrameLayout>(R.id.drImageCon).visibility = View.GONE
                layout.findViewById<LinearLayout>(R.id.description4Con).visibility = View.VISIBLE
                layout.findViewById<LinearLayout>(R.id.description5Con).visibility = View.GONE
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                layout.findViewById<TextView>(R.id.drTitle).visibility = View.VISIBLE
                layout.findViewById<FrameLayout>(R.id.drImageCon).visibility = View.VISIBLE
                layout.findViewById<LinearLayout>(R.id.description4Con).visibility = View.GONE
                layout.findViewById<LinearLayout>(R.id.description5Con).visibility = View.VISIBLE
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // The stored state is drawn first so the page has content while the server chain runs
        // behind the spinner.
        refreshByDatabase()
        refreshByServer()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cast throws if the fragment is hosted by any activity other than MainActivity.
        mainActivity = activity as MainActivity

        layout = inflater.inflate(R.layout.fragment_energy_main, container, false)

        sqLiteManager = SQLiteManager(mainActivity)
        // Opened each time a view is created and closed again in onDestroyView.
        sqLiteDatabase = sqLiteManager.writableDatabase

        // The empty listener makes the overlay clickable, so it consumes taps that would otherwise
        // reach the views beneath it.
        layout.findViewById<FrameLayout>(R.id.linkCon).setOnClickListener { }

        layout.findViewById<LinearLayout>(R.id.link).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                try {
                    startActivityForResult(Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://partner.example")), 0)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.toast_web_browser), Toast.LENGTH_SHORT).show()
                }
            }
        })

        val fragmentSwipeRefresh = layout.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)

        fragmentSwipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark)

        // The end offset of the refresh indicator is 30dp converted to pixels for the current
        // display density.
        fragmentSwipeRefresh.setProgressViewOffset(true, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt())

        fragmentSwipeRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The swipe indicator is cleared at once because refreshByServer shows its own
                // modal progress dialog.
                fragmentSwipeRefresh.isRefreshing = false

                refreshByServer()
            }
        })

        // Pull-to-refresh is enabled only while the content is scrolled to the top, so a downward
        // drag elsewhere scrolls the content instead. API 23 and later use the view's scroll
        // listener, while older versions fall back to the tree observer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            layout.findViewById<TopFadeEdgeScrollView>(R.id.scrollView).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
                when (scrollY) {
                    0 -> {
                        fragmentSwipeRefresh.isRefreshing = false
                        fragmentSwipeRefresh.isEnabled = true
                    }
                    else -> {
                        if (fragmentSwipeRefresh.isEnabled) {
                            fragmentSwipeRefresh.isEnabled = false
                        }
                    }
                }
            })
        } else {
            // The tree observer fires for scrolls anywhere in the view tree, so the scroll
            // position is read from the scroll view each time.
            layout.findViewById<TopFadeEdgeScrollView>(R.id.scrollView).viewTreeObserver.addOnScrollChangedListener(object : ViewTreeObserver.OnScrollChangedListener {
                override fun onScrollChanged() {
                    when (layout.findViewById<TopFadeEdgeScrollView>(R.id.scrollView).scrollY) {
                        0 -> {
                            fragmentSwipeRefresh.isRefreshing = false
                            fragmentSwipeRefresh.isEnabled = true
                        }
                        else -> {
                            if (fragmentSwipeRefresh.isEnabled) {
                                fragmentSwipeRefresh.isEnabled = false
                            }
                        }
                    }
                }
            })
        }

        // Without LinkMovementMethod the anchors produced by Html.fromHtml would render but not
        // respond to taps.
        layout.findViewById<TextView>(R.id.descriptionLink).movementMethod = LinkMovementMethod.getInstance()

        // Both branches put the two anchor strings into the placeholders of
        // message_dr_description_2; only the fromHtml overload differs by API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            layout.findViewById<TextView>(R.id.descriptionLink).text = Html.fromHtml(
                String.format(
                    getString(R.string.message_dr_description_2),
                    "<a href='recipe_web_view://legal.example/term_of_service_ko.html'><font color='#775BEF'><strong>" + getString(R.string.terms_of_service) + "</strong></font></a>",
                    "<a href='recipe_web_view://legal.example/privacy_ko.html'><font color='#775BEF'><strong>" + getString(R.string.privacy_policy) + "</strong></font></a>"
                ), Html.FROM_HTML_MODE_LEGACY
            )
        } else {
            layout.findViewById<TextView>(R.id.descriptionLink).text = Html.fromHtml(
                String.format(
                    getString(R.string.message_dr_description_2),
                    "<a href='recipe_web_view://legal.example/term_of_service_ko.html'><font color='#775BEF'><strong>" + getString(R.string.terms_of_service) + "</strong></font></a>",
                    "<a href='recipe_web_view://legal.example/privacy_ko.html'><font color='#775BEF'><strong>" + getString(R.string.privacy_policy) + "</strong></font></a>"
                )
            )
        }

        // The agree button and the switch hand their events to listener classes that hold this
        // fragment.
        layout.findViewById<Button>(R.id.agree).setOnClickListener(ForceDrClickListener(this))

        layout.findViewById<SwitchCompat>(R.id.onOff).setOnCheckedChangeListener(SwitchChangeListener(this))

        // The agree button is enabled only when the primary locale's country is "KR", with the
        // color11 text color in that case and white otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            layout.findViewById<Button>(R.id.agree).isEnabled = resources.configuration.locales[0].country == "KR"
            layout.findViewById<Button>(R.id.agree).setTextColor(when(resources.configuration.locales[0].country) { "KR" -> ContextCompat.getColor(mainActivity, R.color.color11) else -> ContextCompat.getColor(mainActivity, R.color.white) })
        } else {
            layout.findViewById<Button>(R.id.agree).isEnabled = resources.configuration.locale.country == "KR"
            layout.findViewById<Button>(R.id.agree).setTextColor(when(resources.configuration.locale.country) { "KR" -> ContextCompat.getColor(mainActivity, R.color.color11) else -> ContextCompat.getColor(mainActivity, R.color.white) })
        }

        // Applies the orientation layout at creation, since onConfigurationChanged runs only on
        // later changes.
        checkOrientation()

        return layout
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The guard avoids touching the lateinit field if onCreateView never assigned it.
        if (this::sqLiteDatabase.isInitialized) {
            if (sqLiteDatabase.isOpen) {
                sqLiteDatabase.close()
            }
        }

        sqLiteManager.close()

        // Dismissed here so the spinner does not stay up after the view is gone.
        dismissInfinityProgress()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        checkOrientation()
    }

    /**
     * The single shared dialog instance, created on the first call to showInfinityProgress.
     */
    var progressDialog: ProgressDialog? = null

    /**
     * A title-less dialog sized to wrap its content. Its indeterminate drawable is tinted with
     * color4 using SRC_IN, which replaces the drawable's colors while keeping its alpha.
     */
    inner class ProgressDialog constructor(context: Context) : Dialog(context) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)

            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            val progressBarDrawable = progressBar.indeterminateDrawable
            progressBarDrawable.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.color4), PorterDuff.Mode.SRC_IN)
        }
    }
}
