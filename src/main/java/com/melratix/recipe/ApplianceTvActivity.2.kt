package com.melratix.recipe

import android.animation.LayoutTransition
import android.app.Dialog
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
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
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customView.TopFadeEdgeScrollView
import com.melratix.recipe.manager.SQLiteManager
import com.melratix.recipe.model.DeviceModel
import java.sql.SQLException
import java.util.regex.Pattern
import org.json.JSONObject

class ApplianceTvActivity : AppCompatActivity() {
    internal lateinit var sqLiteDatabase: SQLiteDatabase
    private lateinit var sqLiteManager: SQLiteManager
    private lateinit var inputMethodManager: InputMethodManager

    internal lateinit var progressDialog: ProgressDialog
    private lateinit var moreDialog: MoreDialog
    internal lateinit var renameDialog: RenameDialog
    internal lateinit var addPlugDialog: AddPlugDialog
    internal lateinit var deletePlugDialog: DeletePlugDialog
    internal lateinit var deleteDialog: DeleteDialog
    internal var dialogShowing = false

    internal var hdx = 1
    internal var ddx = 1
    internal lateinit var deviceModel: DeviceModel

    internal fun refreshByDatabase() {
        try {
            val query = getString(R.string.query_select_device_by_ddx)
            val sql = query.format(ddx)
            sqLiteDatabase.rawQuery(sql, null).use { cursor ->
                cursor.moveToFirst()
                if (cursor.count > 0) {
                    deviceModel = DeviceModel(
                        cursor.getInt(cursor.getColumnIndex("ddx")),
                        hdx,
                        cursor.getString(cursor.getColumnIndex("hid")),
                        cursor.getString(cursor.getColumnIndex("did")),
                        cursor.getString(cursor.getColumnIndex("address")),
                        cursor.getString(cursor.getColumnIndex("type")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("contents")),
                        cursor.getString(cursor.getColumnIndex("connectivity")),
                        cursor.getInt(cursor.getColumnIndex("sequence")),
                        cursor.getString(cursor.getColumnIndex("addOn"))
                    )
                }
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        findViewById<TextView>(R.id.titleText).text = deviceModel.name
        findViewById<TextView>(R.id.nameText).text = deviceModel.name

        var powerAble = 0
        var externalAble = 0
        var volumeAble = 0
        var channelAble = 0
        var muteAble = 0
        var channel0Able = 0
        var undoAble = 0

        val contents = deviceModel.contents
        val jsonObject = JSONObject(contents)
        val jsonArray = jsonObject.getJSONArray("controls")
        for (i in 0 until jsonArray.length()) {
            if (jsonArray[i] == "power") {
                powerAble = 1
            }

            if (jsonArray[i] == "input") {
                externalAble = 1
            }

            if (jsonArray[i] == "volUp" || jsonArray[i] == "volDown") {
                volumeAble = 1
            }

            if (jsonArray[i] == "chUp" || jsonArray[i] == "chDown") {
                channelAble = 1
            }

            if (jsonArray[i] == "mute") {
                muteAble = 1
            }

            if (jsonArray[i] == "num0") {
                channel0Able = 1
            }

            if (jsonArray[i] == "preCh") {
                undoAble = 1
            }
        }

        if (powerAble != 0) {
            findViewById<ImageView>(R.id.on).visibility = View.GONE
            findViewById<ImageView>(R.id.off).visibility = View.GONE
            findViewById<ImageView>(R.id.power).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.on).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.off).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.power).visibility = View.GONE

        }

        if (jsonArray.length() > 2) {
            if (externalAble != 0) {
                findViewById<ImageView>(R.id.external).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.external).visibility = View.GONE
            }
        }

        if (deviceModel.connectivity == "online") {
            findViewById<TextView>(R.id.titleText).setTextColor(ContextCompat.getColor(this, R.color.color5))

            findViewById<TextView>(R.id.nameText).setTextColor(ContextCompat.getColor(this, R.color.color5))

            findViewById<TextView>(R.id.typeText).setTextColor(ContextCompat.getColor(this, R.color.color6))

            findViewById<ImageView>(R.id.on).background.alpha = 255
            findViewById<ImageView>(R.id.off).background.alpha = 255
            findViewById<ImageView>(R.id.power).background.alpha = 255
            findViewById<ImageView>(R.id.external).background.alpha = 255

            findViewById<ImageView>(R.id.on).isEnabled = true
            findViewById<ImageView>(R.id.off).isEnabled = true
            findViewById<ImageView>(R.id.power).isEnabled = true
            findViewById<ImageView>(R.id.external).isEnabled = true


            val plus = findViewById<ImageView>(R.id.plus)
            val minus = findViewById<ImageView>(R.id.minus)
            if (volumeAble != 0) {
                plus.isEnabled = true
                minus.isEnabled = true
                plus.background = ContextCompat.getDrawable(this, R.drawable.icon_plus_enable)
                minus.background = ContextCompat.getDrawable(this, R.drawable.icon_minus_enable)
                findViewById<TextView>(R.id.volumeText).setTextColor(ContextCompat.getColor(this, R.color.color5))
            } else {
                plus.isEnabled = false
                minus.isEnabled = false
                plus.background = ContextCompat.getDrawable(this, R.drawable.icon_plus_disable)
                minus.background = ContextCompat.getDrawable(this, R.drawable.icon_minus_disable)
                findViewById<TextView>(R.id.volumeText).setTextColor(ContextCompat.getColor(this, R.color.color7))
            }

            val up = findViewById<ImageView>(R.id.up)
            val down = findViewById<ImageView>(R.id.down)
            if (channelAble != 0) {
                up.isEnabled = true
                down.isEnabled = true
                up.background = ContextCompat.getDrawable(this, R.drawable.icon_up_enable)
                down.background = ContextCompat.getDrawable(this, R.drawable.icon_down_enable)
                findViewById<TextView>(R.id.channelText).setTextColor(ContextCompat.getColor(this, R.color.color5))
            } else {
                up.isEnabled = false
                down.isEnabled = false
                up.background = ContextCompat.getDrawable(this, R.drawable.icon_up_disable)
                down.background = ContextCompat.getDrawable(this, R.drawable.icon_down_disable)
                findViewById<TextView>(R.id.channelText).setTextColor(ContextCompat.getColor(this, R.color.color7))
            }

            if (muteAble != 0) {
                findViewById<View>(R.id.muteFilter).visibility = View.GONE
            } else {
                findViewById<View>(R.id.muteFilter).visibility = View.VISIBLE
            }

            if (channel0Able != 0) {
                findViewById<View>(R.id.numberFilter).visibility = View.GONE
            } else {
                findViewById<View>(R.id.numberFilter).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.channelCon).visibility = View.GONE
            }

            if (undoAble != 0) {
                findViewById<View>(R.id.undoFilter).visibility = View.GONE
            } else {
                findViewById<View>(R.id.undoFilter).visibility = View.VISIBLE
            }

        } else if (deviceModel.connectivity == "offline") {
            findViewById<TextView>(R.id.titleText).setTextColor(ContextCompat.getColor(this, R.color.color7))

            findViewById<TextView>(R.id.nameText).setTextColor(ContextCompat.getColor(this, R.color.color7))

            findViewById<TextView>(R.id.typeText).setTextColor(ContextCompat.getColor(this, R.color.color7))

            findViewById<ImageView>(R.id.on).background.alpha = 85
            findViewById<ImageView>(R.id.off).background.alpha = 85
            findViewById<ImageView>(R.id.power).background.alpha = 85
            findViewById<ImageView>(R.id.external).background.alpha = 85

            findViewById<ImageView>(R.id.on).isEnabled = false
            findViewById<ImageView>(R.id.off).isEnabled = false
            findViewById<ImageView>(R.id.power).isEnabled = false
            findViewById<ImageView>(R.id.external).isEnabled = false

            findViewById<ImageView>(R.id.plus).isEnabled = false
            findViewById<ImageView>(R.id.minus).isEnabled = false

            findViewById<ImageView>(R.id.up).isEnabled = false
            findViewById<ImageView>(R.id.down).isEnabled = false

            findViewById<ImageView>(R.id.plus).background = ContextCompat.getDrawable(this, R.drawable.icon_plus_disable)

            findViewById<ImageView>(R.id.minus).background = ContextCompat.getDrawable(this, R.drawable.icon_minus_disable)

            findViewById<ImageView>(R.id.up).background = ContextCompat.getDrawable(this, R.drawable.icon_up_disable)

            findViewById<ImageView>(R.id.down).background = ContextCompat.getDrawable(this, R.drawable.icon_down_disable)

            findViewById<TextView>(R.id.volumeText).setTextColor(ContextCompat.getColor(this, R.color.color7))

            findViewById<TextView>(R.id.channelText).setTextColor(ContextCompat.getColor(this, R.color.color7))

            findViewById<View>(R.id.muteFilter).visibility = View.VISIBLE
            findViewById<View>(R.id.numberFilter).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.channelCon).visibility = View.GONE
            findViewById<View>(R.id.undoFilter).visibility = View.VISIBLE
        }

        if (deviceModel.addOn == "{}") {
            findViewById<LinearLayout>(R.id.plugCon).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.plugCon).visibility = View.VISIBLE
            val jsonAdd = JSONObject(deviceModel.addOn)
            if (jsonAdd.getString("connectivity") == "online") {
                findViewById<LinearLayout>(R.id.plugDisconnectText).visibility = View.GONE
                findViewById<LinearLayout>(R.id.plugConnectText).visibility = View.VISIBLE
                findViewById<View>(R.id.plugWhiteFilter).visibility = View.GONE
                findViewById<TextView>(R.id.plugWattText).text = jsonAdd.getInt("consumingWatt").toString() + "W"
            } else {
                findViewById<LinearLayout>(R.id.plugConnectText).visibility = View.GONE
                findViewById<LinearLayout>(R.id.plugDisconnectText).visibility = View.VISIBLE
                findViewById<View>(R.id.plugWhiteFilter).visibility = View.VISIBLE
                findViewById<TextView>(R.id.plugWattText).text = "--"

            }
        }
    }

    internal fun refreshByServer() {
        showInfinityProgress()
        RecipeApplication.refreshToken(RefreshByServerCallback(this))
    }

    private fun sendControl(control: String) {
        showInfinityProgress()
        RecipeApplication.refreshToken(SendControlCallback(this, control))
    }

    override fun onResume() {
        super.onResume()
        refreshByDatabase()
        refreshByServer()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(R.anim.from_right, R.anim.to_left)

        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            hdx = extras.getInt("hdx", 1)
            ddx = extras.getInt("ddx", 1)
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_appliance_tv)

        sqLiteManager = SQLiteManager(this)
        sqLiteDatabase = sqLiteManager.writableDatabase
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // 상태표시줄 색상
        window.statusBarColor = ContextCompat.getColor(this, R.color.color10)

        findViewById<FrameLayout>(R.id.back).setOnClickListener {
            finish()
        }

        findViewById<FrameLayout>(R.id.more).setOnClickListener {
            if (::deviceModel.isInitialized && !dialogShowing) {
                moreDialog = MoreDialog(this)
                moreDialog.window?.setBackgroundDrawable(ColorDrawable(0))
                moreDialog.ownerActivity = this@ApplianceTvActivity
                moreDialog.show()
            }
        }

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)

        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark)

        // 스와이프 바가 나타나는 위치 조정
        swipeRefreshLayout.setProgressViewOffset(true, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt())
        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = false
            refreshByServer()
        }

        // 스크롤에 따라 제목을 나타내고 스와이프 상태 조정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<TopFadeEdgeScrollView>(R.id.scrollView).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                if (scrollY in 0..100) {
                    findViewById<TextView>(R.id.titleText).alpha = scrollY * 0.01f
                } else if (scrollY == 0) {
                    findViewById<TextView>(R.id.titleText).alpha = 0f
                } else if (scrollY > 100) {
                    findViewById<TextView>(R.id.titleText).alpha = 1f
                }

                if (scrollY == 0) {
                    swipeRefreshLayout.isRefreshing = false
                    swipeRefreshLayout.isEnabled = true
                } else if (swipeRefreshLayout.isEnabled) {
                    swipeRefreshLayout.isEnabled = false
                }
            })
        } else {
            findViewById<TopFadeEdgeScrollView>(R.id.scrollView).viewTreeObserver.addOnScrollChangedListener {
                val scrollY = findViewById<TopFadeEdgeScrollView>(R.id.scrollView).scrollY

                if (scrollY in 0..100) {
                    findViewById<TextView>(R.id.titleText).alpha = scrollY * 0.01f
                } else if (scrollY == 0) {
                    findViewById<TextView>(R.id.titleText).alpha = 0f
                } else if (scrollY > 100) {
                    findViewById<TextView>(R.id.titleText).alpha = 1f
                }

                if (scrollY == 0) {
                    swipeRefreshLayout.isRefreshing = false
                    swipeRefreshLayout.isEnabled = true
                } else if (swipeRefreshLayout.isEnabled) {
                    swipeRefreshLayout.isEnabled = false
                }
            }
        }

        findViewById<ImageView>(R.id.on).setOnClickListener {
            sendControl("on")
        }

        findViewById<ImageView>(R.id.off).setOnClickListener {
            sendControl("off")
        }

        findViewById<ImageView>(R.id.power).setOnClickListener {
            sendControl("power")
        }

        findViewById<ImageView>(R.id.external).setOnClickListener {
            sendControl("input")
        }

        findViewById<ImageView>(R.id.plus).setOnClickListener {
            sendControl("volUp")
        }

        findViewById<ImageView>(R.id.minus).setOnClickListener {
            sendControl("volDown")
        }

        findViewById<ImageView>(R.id.up).setOnClickListener {
            sendControl("chUp")
        }

        findViewById<ImageView>(R.id.down).setOnClickListener {
            sendControl("chDown")
        }

        findViewById<FrameLayout>(R.id.channel1).setOnClickListener {
            sendControl("num1")
        }

        findViewById<FrameLayout>(R.id.channel2).setOnClickListener {
            sendControl("num2")
        }

        findViewById<FrameLayout>(R.id.channel3).setOnClickListener {
            sendControl("num3")
        }

        findViewById<FrameLayout>(R.id.channel4).setOnClickListener {
            sendControl("num4")
        }

        findViewById<FrameLayout>(R.id.channel5).setOnClickListener {
            sendControl("num5")
        }

        findViewById<FrameLayout>(R.id.channel6).setOnClickListener {
            sendControl("num6")
        }

        findViewById<FrameLayout>(R.id.channel7).setOnClickListener {
            sendControl("num7")
        }

        findViewById<FrameLayout>(R.id.channel8).setOnClickListener {
            sendControl("num8")
        }

        findViewById<FrameLayout>(R.id.channel9).setOnClickListener {
            sendControl("num9")
        }

        findViewById<FrameLayout>(R.id.channel0).setOnClickListener {
            sendControl("num0")
        }

        findViewById<FrameLayout>(R.id.mute).setOnClickListener {
            sendControl("mute")
        }

        findViewById<View>(R.id.muteFilter).setOnClickListener(MuteFilterClickListener)

        findViewById<FrameLayout>(R.id.number).setOnClickListener(NumberClickListener(this))

        findViewById<View>(R.id.numberFilter).setOnClickListener(NumberFilterClickListener)

        findViewById<FrameLayout>(R.id.undo).setOnClickListener {
            sendControl("preCh")
        }

        findViewById<View>(R.id.undoFilter).setOnClickListener(UndoFilterClickListener)

        val layoutTransition = LayoutTransition()

        layoutTransition.enableTransitionType(LayoutTransition.CHANGING)

        findViewById<LinearLayout>(R.id.controlBar).layoutTransition = layoutTransition
        findViewById<LinearLayout>(R.id.contentCon).layoutTransition = layoutTransition
    }

    internal fun showInfinityProgress() {
        runOnUiThread {
            if (!::progressDialog.isInitialized) {
                progressDialog = ProgressDialog(this@ApplianceTvActivity)
            }

            if (!isFinishing && !progressDialog.isShowing) {
                progressDialog.window?.setBackgroundDrawable(ColorDrawable(0))
                progressDialog.ownerActivity = this@ApplianceTvActivity
                progressDialog.setCancelable(false)
                progressDialog.show()
            }
        }
    }

    internal fun dismissInfinityProgress() {
        runOnUiThread {
            if (!isFinishing && ::progressDialog.isInitialized && progressDialog.isShowing) {
                progressDialog.dismiss()
            }
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::sqLiteDatabase.isInitialized && sqLiteDatabase.isOpen) {
            sqLiteDatabase.close()
        }
        sqLiteManager.close()
    }

    inner class RenameDialog(context: Context) : Dialog(context) {
        internal var renameDialog = this@RenameDialog
        lateinit var inputMethodManager: InputMethodManager

        override fun show() {
            super.show()
            findViewById<EditText>(R.id.nameEdit).requestFocus()
            findViewById<EditText>(R.id.nameEdit).post(RenameShowTask(this))
        }

        override fun dismiss() {
            inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.nameEdit).windowToken, 0)
            findViewById<EditText>(R.id.nameEdit).text = null
            if (findViewById<EditText>(R.id.nameEdit).hasFocus()) {
                findViewById<EditText>(R.id.nameEdit).clearFocus()
            }
            super.dismiss()
            dialogShowing = false
        }

        init {
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_rename)
            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            findViewById<EditText>(R.id.nameEdit).setText(deviceModel.name)
            findViewById<EditText>(R.id.nameEdit).setSelection(findViewById<EditText>(R.id.nameEdit).text.length)
            findViewById<TextView>(R.id.nameEditCount).text = findViewById<EditText>(R.id.nameEdit).length().toString() + "/10"
            var ps = Pattern.compile("[^A-Za-z0-9가-힣\\s]")
            findViewById<EditText>(R.id.nameEdit).addTextChangedListener(NameTextWatcher(this, ps, context))
            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(CancelRenameClickListener(this))
            findViewById<FrameLayout>(R.id.save).isEnabled = false
            findViewById<FrameLayout>(R.id.save).setOnClickListener(SaveRenameClickListener(this, context))
        }
    }

    inner class ProgressDialog(context: Context) : Dialog(context) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)
            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar.indeterminateDrawable.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(context, R.color.color4), PorterDuff.Mode.SRC_IN))
        }
    }

    inner class MoreDialog(context: Context) : BottomSheetDialog(context, R.style.WhiteNavigationBarBottomSheetDialog) {
        internal var moreDialog = this@MoreDialog

        override fun show() {
            super.show()
            if (deviceModel.addOn == "{}") {
                findViewById<TextView>(R.id.plugText).text = context.getString(R.string.add_plug)
            } else {
                findViewById<TextView>(R.id.plugText).text = context.getString(R.string.delete_plug)
            }
        }

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }

        init {
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_appliance_more)
            findViewById<LinearLayout>(R.id.rename).setOnClickListener(RenameClickListener(this, context))
            findViewById<LinearLayout>(R.id.addPlug).setOnClickListener(AddPlugClickListener(this, context))
            findViewById<LinearLayout>(R.id.deleteAppliance).setOnClickListener(DeleteApplianceClickListener(this, context))
        }
    }

    inner class AddPlugDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {
        internal var addFinish = false
        private var cancelingPlug = false
        internal var scanPlugTimer: CountDownTimer? = null

        internal var addPlugDialog = this@AddPlugDialog
        internal fun startScanPlug() {
            if (cancelingPlug) {
                return
            }
            showInfinityProgress()
            RecipeApplication.refreshToken(StartScanPlugCallback(this))
        }

        internal fun cancelPlug() {
            cancelingPlug = true
            RecipeApplication.refreshToken(CancelPlugCallback(this))
        }

        override fun show() {
            super.show()
            startScanPlug()
        }

        override fun dismiss() {
            if (scanPlugTimer != null) {
                scanPlugTimer!!.cancel()
            }
            findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE
            findViewById<LinearLayout>(R.id.refresh).visibility = View.GONE
            if (!addFinish) {
                cancelPlug()
            }
            super.dismiss()
            dialogShowing = false
        }

        init {
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_add_plug)
            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            val layoutTransition = LayoutTransition()
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
            layoutTransition.setDuration(100)
            findViewById<LinearLayout>(R.id.refreshCon).layoutTransition = layoutTransition
            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(CancelAddPlugClickListener(this))
            findViewById<LinearLayout>(R.id.refresh).setOnClickListener(RefreshPlugClickListener(this))
        }

    }

    inner class DeletePlugDialog(context: Context) : Dialog(context) {
        internal var deletePlugDialog = this@DeletePlugDialog

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }

        init {
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)
            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            findViewById<TextView>(R.id.title).text = context.getString(R.string.dialog_title_delete_plug)
            findViewById<TextView>(R.id.cancelText).text = context.getString(R.string.dialog_button_no)
            findViewById<TextView>(R.id.okText).text = context.getString(R.string.dialog_button_yes)
            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(CancelDeletePlugClickListener(this))
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(OkDeletePlugClickListener(this, context))
        }
    }

    inner class DeleteDialog(context: Context) : Dialog(context) {
        internal var deleteDialog = this@DeleteDialog

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }

        init {
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)
            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            val sb = context.getString(R.string.dialog_title_delete_list)
            findViewById<TextView>(R.id.title).text = sb.format("'" + deviceModel.name + "' " + context.getString(R.string.appliances_lower_case))
            findViewById<TextView>(R.id.cancelText).text = context.getString(R.string.dialog_button_no)
            findViewById<TextView>(R.id.okText).text = context.getString(R.string.dialog_button_yes)
            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(CancelDeleteClickListener(this))
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(OkDeleteClickListener(this, context))
        }
    }
}
