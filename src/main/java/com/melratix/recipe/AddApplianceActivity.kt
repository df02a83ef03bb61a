/*
 * Runs a paged wizard for adding an appliance: a start page, an appliance type grid, manufacturer
 * and model lists, then a light search or blind scan page, a name page and a code page, all
 * children of one ViewFlipper. Appliance type rows are read from SQLite into applianceModel, and
 * each list page is rebuilt from that cache using the selection fields that earlier pages set. The
 * start button and the type and manufacturer clicks set their selection, switch page, redraw from
 * the database, then start a server refresh through RecipeApplication.refreshToken with an action
 * object while a modal progress dialog is shown. Back buttons undo a step with reversed slide
 * animations, and onBackPressed maps the displayed page index to those buttons. The database is
 * opened in onCreate and closed in onDestroy.
 */
package com.melratix.recipe

import android.animation.LayoutTransition
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.gridlayout.widget.GridLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Request.Method
import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customListener.OnSingleClickListener
import com.melratix.recipe.manager.SQLiteManager
import com.melratix.recipe.model.ApplianceModel

import java.nio.charset.StandardCharsets
import android.database.SQLException
import java.util.regex.Pattern

import kotlinx.android.synthetic.main.activity_add_appliance.*

import org.json.JSONObject

class AddApplianceActivity : AppCompatActivity() {
    /**
     * Cache of appliance type rows; refreshByDatabase clears and refills it, and the three list
     * builders only read it.
     */
    val applianceModel: MutableList<ApplianceModel> = mutableListOf()
    lateinit var checkApplianceDialog: CheckApplianceDialog
    var scanBlindTimer: CountDownTimer? = null
    /**
     * Taken from the "hdx" intent extra in onCreate; stays 1 when the extra is absent.
     */
    private var hdx = 1
    /**
     * Taken from the "hubId" intent extra; cancelBlind sends it as "wifiId".
     */
    var hubId = ""
    var did = ""
    var address = ""
    var friendlyName = ""
    /**
     * Matched against ApplianceModel.type by the manufacturer and model list builders, so it must
     * hold a type string exactly as it comes from the database.
     */
    var selectAppliance = ""
    var selectApplianceCode = ""
    /**
     * Matched against a key of the selected type's manufacturers JSON when the model list is
     * drawn.
     */
    var selectManufacturer = ""
    var selectManufacturerCode = ""
    var selectModel = ""
    var selectModelId = ""
    var selectModelCateCode = ""
    var selectModelControl = ""
    var selectBlindData = ""
    /**
     * Created lazily on the first showInfinityProgress call, so dismissInfinityProgress checks
     * isInitialized before touching it.
     */
    lateinit var progressDialog: ProgressDialog
    private lateinit var sqLiteManager: SQLiteManager
    /**
     * Opened writable in onCreate and kept open for the activity's whole life.
     */
    lateinit var sqLiteDatabase: SQLiteDatabase
    lateinit var inputMethodManager: InputMethodManager

    /**
     * Reloads the type cache, then redraws only the list on the page now displayed; other pages
     * keep whatever they drew last. Callers switch viewFlipper first so that the list for the new
     * page is the one drawn.
     */
    fun refreshByDatabase() {
        // 가전 유형 갱신
        try {
            // The query text comes from a string resource, and use closes the cursor even when
            // reading throws.
            sqLiteDatabase.rawQuery(getString(R.string.query_select_appliance), null).use { cursor ->
                applianceModel.clear()
                // Only SQLException is caught. If it happens during the loop, the cache stays
                // cleared or partly filled, and the list below is still drawn from it.
                while (cursor.moveToNext()) {
                    val adx = cursor.getInt(cursor.getColumnIndex("adx"))
                    val type = cursor.getString(cursor.getColumnIndex("type"))
                    val manufacturers = cursor.getString(cursor.getColumnIndex("manufacturers"))
                    val code = cursor.getString(cursor.getColumnIndex("code"))
                    // Arguments in the order adx, type, manufacturers, code; manufacturers holds a
                    // JSON object string that the list builders parse.
                    applianceModel.add(ApplianceModel(adx, type, manufacturers, code))
                }
            }
        } catch (exception: SQLException) {
            exception.printStackTrace()
        }

        // 가전 유형 리스트 갱신
        if (viewFlipper.displayedChild == viewFlipper.indexOfChild(page_1))
            refreshApplianceList()
        // 제조사 리스트 갱신
        else if (viewFlipper.displayedChild == viewFlipper.indexOfChild(page_2))
            refreshManufacturerList()
        // 모델 리스트 갱신
        else if (viewFlipper.displayedChild == viewFlipper.indexOfChild(page_3))
            refreshModelList()
    }

    /**
     * Chooses the refresh action for the page now displayed and does nothing on any other page.
     * The progress dialog is shown before the token refresh starts, and nothing in this method
     * dismisses it.
     */
    private fun refreshByServer() {
        if (viewFlipper.displayedChild == viewFlipper.indexOfChild(page_1)) {
            showInfinityProgress()
            RecipeApplication.refreshToken(RefreshCategoryAction(this))
        } else if (viewFlipper.displayedChild == viewFlipper.indexOfChild(page_2)) {
            showInfinityProgress()
            RecipeApplication.refreshToken(RefreshManufacturerAction(this))
        } else if (viewFlipper.displayedChild == viewFlipper.indexOfChild(page_3)) {
            showInfinityProgress()
            RecipeApplication.refreshToken(RefreshModelAction(this))
        }
    }

    // 가전 유형 리스트 갱신
    private fun refreshApplianceList() {
        // The grid is cleared first, so repeated calls, such as from onConfigurationChanged, never
        // duplicate tiles.
        applianceListView.removeAllViews()
        for (i in 0 until applianceModel.size) {
            val appliance = applianceModel.getOrNull(i)
            if (appliance != null) {
                val view = View.inflate(this, R.layout.item_appliance_category, null)
                val params = GridLayout.LayoutParams()
                // A column spec with weight 1f and width 0 makes the tiles in a row split the
                // grid's width equally.
                params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                params.width = 0
                val icon: ImageView = view.findViewById(R.id.icon)
                // Resources are found by name: type "blind" looks up drawable icon_blind and
                // string appliance_blind. getIdentifier returns 0 when no resource has that name,
                // and getString(0) then throws, so every type in the table needs a matching string
                // resource.
                icon.setImageResource(resources.getIdentifier("icon_" + applianceModel[i].type, "drawable", packageName))
                val name: TextView = view.findViewById(R.id.name)
                name.setText(getString(resources.getIdentifier("appliance_" + applianceModel[i].type, "string", packageName)))
                view.setOnClickListener(object: OnSingleClickListener() {
                    // Each listener captures its own i. A click records the type and its code,
                    // moves to page_2, draws that type's manufacturers from the cache, then asks
                    // the server for fresh data.
                    override fun onSingleClick(v: View?) {
                        // app
                        selectAppliance = applianceModel[i].type
                        selectApplianceCode = applianceModel[i].code

                        // view
                        viewFlipper.displayedChild = viewFlipper.indexOfChild(page_2)

                        refreshByDatabase()
                        refreshByServer()
                    }
                })
                applianceListView.addView(view, params)
            }
        }
    }

    // 제조사 리스트 갱신
    private fun refreshManufacturerList() {
        // Draws one row per key of the manufacturers JSON of the first row whose type equals
        // selectAppliance. If no row matches, the list is left empty.
        manufacturerListView.removeAllViews()
        for (i in 0 until applianceModel.size) {
            val appliance = applianceModel.getOrNull(i)
            if (appliance != null) {
                if (applianceModel[i].type == selectAppliance) {
                    // A malformed manufacturers string makes JSONObject throw JSONException, and
                    // this method does not catch it.
                    val manufacturers = JSONObject(applianceModel[i].manufacturers)
                    // Rows follow the JSONObject's key order. For example,
                    // {"A":{"manuCode":"01",...},"B":{...}} gives two rows, "A" and "B".
                    for (key in manufacturers.keys()) {
                        val view = View.inflate(this, R.layout.item_model, null)
                        val name: TextView = view.findViewById(R.id.name)
                        name.setText(key)
                        view.setOnClickListener(object: OnSingleClickListener() {
                            override fun onSingleClick(v: View?) {
                                // app
                                selectManufacturer = key
                                // The manuCode is read at click time from the object parsed in
                                // this call, not from the cache.
                                selectManufacturerCode = manufacturers.getJSONObject(key).getString("manuCode")

                                // view
                                viewFlipper.displayedChild = viewFlipper.indexOfChild(page_3)

                                refreshByDatabase()
                                refreshByServer()
                            }
                        })
                        manufacturerListView.addView(view)
                    }
                    // Stops after the first matching type, so duplicate type rows never add more
                    // manufacturers.
                    break
                }
            }
        }
    }

    // 모델 리스트 갱신
    private fun refreshModelList() {
        // Uses the same type lookup as the manufacturer list, then draws the selected
        // manufacturer's models.
        modelListView.removeAllViews()
        for (i in 0 until applianceModel.size) {
            val appliance = applianceModel.getOrNull(i)
            if (appliance != null) {
                if (applianceModel[i].type == selectAppliance) {
                    val manufacturers = JSONObject(applianceModel[i].manufacturers)
                    for (key in manufacturers.keys()) {
                        if (selectManufacturer == key) {
                            // The four arrays are taken as parallel by index: entry j of model
                            // goes with entry j of id, cateCode and control.
                            val models = manufacturers.getJSONObject(key).getJSONArray("model")
                            val ids = manufacturers.getJSONObject(key).getJSONArray("id")
                            val cateCodes = manufacturers.getJSONObject(key).getJSONArray("cateCode")
                            val controls = manufacturers.getJSONObject(key).getJSONArray("control")
                            // The row count comes from the model array alone. For example, model
                            // ["X1","X2"] gives rows for j = 0 and j = 1, and each passes its j
                            // with all four arrays to ModelClickListener.
                            for (j in 0 until models.length()) {
                                val view = View.inflate(this, R.layout.item_model, null)
                                val name: TextView = view.findViewById(R.id.name)
                                name.setText(models.getString(j))
                                view.setOnClickListener(ModelClickListener(this@AddApplianceActivity, models, j, ids, cateCodes, controls))
                                modelListView.addView(view)
                            }
                        }
                    }
                    // As with manufacturers, only the first row whose type matches is used.
                    break
                }
            }
        }
    }

    /**
     * Hides the findLight button while the list request runs; nothing in this class makes it
     * visible again.
     */
    fun refreshLightList() {
        findLight.visibility = View.GONE
        showInfinityProgress()
        RecipeApplication.refreshToken(RefreshLightListAction(this))
    }

    /**
     * refreshCounter is passed on to the action unchanged: back_5 passes true and the refresh
     * button passes false.
     */
    fun startScanBlind(refreshCounter: Boolean) {
        showInfinityProgress()
        RecipeApplication.refreshToken(StartScanBlindAction(this, refreshCounter))
    }

    /**
     * After the token refresh, posts hubId as "wifiId". Both the success and the error listener
     * are empty, so the result never reaches the UI.
     */
    private fun cancelBlind() {
        RecipeApplication.refreshToken {
            val body = JSONObject()
            body.put("wifiId", hubId)
            val request = CancelBlindJsonRequest(body, Request.Method.POST, "https://api.vendor.example/prod/wifibulb/sub-bulb-regist-mode/finish", body,
                Response.Listener { },
                Response.ErrorListener { }
            )
            // A 20000 ms timeout with 0 retries sends the request once and gives up on timeout
            // instead of sending it again.
            request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            RecipeApplication.requestQueue.add(request)
        }
    }

    /**
     * Posted to the UI thread so that callers on other threads can use it. It creates the dialog
     * once and skips when the activity is finishing or the dialog is already up, so repeated calls
     * show a single dialog.
     */
    fun showInfinityProgress() {
        runOnUiThread(object : Runnable {
            override fun run() {
                if (!this@AddApplianceActivity::progressDialog.isInitialized)
                    this@AddApplianceActivity::progressDialog.set(ProgressDialog(this@AddApplianceActivity))
                if (!this@AddApplianceActivity.isFinishing && !progressDialog.isShowing) {
                    val window = progressDialog.window
                    if (window != null)
                        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    progressDialog.ownerActivity = this@AddApplianceActivity
                    // Not cancelable, so the back key cannot close it while a request runs.
                    progressDialog.setCancelable(false)
                    progressDialog.show()
                }
            }
        })
    }

    /**
     * Does nothing when no dialog has been created yet, when it is not showing, or when the
     * activity is finishing.
     */
    fun dismissInfinityProgress() {
        runOnUiThread(object : Runnable {
            override fun run() {
                if (!this@AddApplianceActivity.isFinishing && this@AddApplianceActivity::progressDialog.isInitialized && progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(R.anim.from_right, R.anim.to_left)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_appliance)

        // hdx, hubId
        val extras = intent.extras
        if (extras != null) {
            // getInt and getString return the given defaults (1 and "") when a key is missing.
            hdx = extras.getInt("hdx", 1)
            hubId = extras.getString("hubId", "")
        }

        // SQLite
        sqLiteManager = SQLiteManager(this)
        sqLiteDatabase = sqLiteManager.writableDatabase

        // 키보드 동작
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard and clears focus from both inputs when neither has focus, or when the
        // layout's bottom edge moved down. For example, a bottom going from 1200 to 1900 as the
        // keyboard closes clears focus. A shrinking or unchanged layout with an input focused is
        // left alone.
        activityAddAppliance.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                if (!(nameEdit.hasFocus() || codeEdit.hasFocus()) || bottom > oldBottom) {
                    if (nameEdit.hasFocus())
                        nameEdit.clearFocus()
                    if (codeEdit.hasFocus())
                        codeEdit.clearFocus()
                    inputMethodManager.hideSoftInputFromWindow(nameEdit.windowToken, 0)
                }
            }
        })
        // A tap on the background hides the keyboard. Both inputs are in the same window, so
        // nameEdit's window token serves for either one.
        activityAddAppliance.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                inputMethodManager.hideSoftInputFromWindow(nameEdit.windowToken, 0)
            }
        })

        // finish is overridden below, so this exit also plays the reverse slide.
        back_0.setOnClickListener { finish() }

        // 시작하기 버튼
        start.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // The server refresh is started after the database redraw, so the cached list is
                // shown while newer data loads.
                viewFlipper.displayedChild = viewFlipper.indexOfChild(page_1)

                refreshByDatabase()
                refreshByServer()
            }
        })

        // back_1
        back_1.setOnClickListener(object : OnSingleClickListener() {
            // The same three-step pattern is used by every back button: set reversed animations,
            // switch page (which starts those animations), then restore the forward animations so
            // the next forward move slides in from the right.
            override fun onSingleClick(v: View?) {
                // animation
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.from_left))
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.to_right))

                // view move
                viewFlipper.displayedChild = viewFlipper.indexOfChild(page_0)

                // set default animation
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.from_right))
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.to_left))
            }
        })

        // back_2
        back_2.setOnClickListener(object : OnSingleClickListener() {
            // Redraws the type grid before returning, because refreshByDatabase only redraws the
            // page displayed at the time it runs.
            override fun onSingleClick(v: View?) {
                refreshApplianceList()

                // animation
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.from_left))
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.to_right))

                // view move
                viewFlipper.displayedChild = viewFlipper.indexOfChild(page_1)

                // set default animation
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.from_right))
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.to_left))
            }
        })

        // back_3
        back_3.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // animation
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.from_left))
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.to_right))

                // view move
                viewFlipper.displayedChild = viewFlipper.indexOfChild(page_2)

                // set default animation
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.from_right))
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.to_left))
            }
        })

        // back_4
        back_4.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // animation
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.from_left))
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.to_right))

                // view move
                viewFlipper.displayedChild = viewFlipper.indexOfChild(page_3)

                // set default animation
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.from_right))
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.to_left))
            }
        })

        // findLight
        findLight.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                refreshLightList()
            }
        })

        // back_4_2
        back_4_2.setOnClickListener(object : OnSingleClickListener() {
            // Ends blind registration on the server, hides the scan progress and refresh controls,
            // and returns to the model list.
            override fun onSingleClick(v: View?) {
                cancelBlind()

                // UI
                blindProgress.visibility = View.GONE
                refresh.visibility = View.GONE

                // animation
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.from_left))
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.to_right))

                // view move
                viewFlipper.displayedChild = viewFlipper.indexOfChild(page_3)

                // set default animation
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.from_right))
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.to_left))
            }
        })

        // refresh
        refresh.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Restarts the blind scan with refreshCounter false.
                startScanBlind(false)
            }
        })

        // back_5
        back_5.setOnClickListener(object : OnSingleClickListener() {
            // Clears the name input and the keyboard before leaving. The target page depends on
            // the type: "blind" goes back to page_4_2 and restarts the scan with refreshCounter
            // true, and every other type goes to page_4.
            override fun onSingleClick(v: View?) {
                inputMethodManager.hideSoftInputFromWindow(nameEdit.windowToken, 0)
                nameEdit.setText("")
                if (nameEdit.hasFocus())
                    nameEdit.clearFocus()

                // animation
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.from_left))
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.to_right))

                // view move
                if (selectAppliance == "blind") {
                    viewFlipper.displayedChild = viewFlipper.indexOfChild(page_4_2)
                    startScanBlind(true)
                } else
                    viewFlipper.displayedChild = viewFlipper.indexOfChild(page_4)

                // set default animation
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.from_right))
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.to_left))
            }
        })

        register.setOnClickListener(NameSaveClickListener(this))

        // Matches any character that is not an ASCII letter, a digit, a Hangul syllable in the
        // range 가 to 힣, or whitespace, so find() returning true means the name holds a forbidden
        // character.
        val namePattern = Pattern.compile("[^A-Za-z0-9가-힣\\s]")
        nameEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Empty input disables register with no error. A forbidden character or a leading or
            // trailing space shows the error and disables register. Otherwise register is enabled.
            // For example, "Lamp 2" passes, while " Lamp" and "Lamp!" fail.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (nameEdit.text.isNotEmpty()) {
                    if (namePattern.matcher(nameEdit.text.toString()).find() || nameEdit.text.toString().first() == ' ' || nameEdit.text.toString().last() == ' ') {
                        nameEdit.background = ContextCompat.getDrawable(this@AddApplianceActivity, R.drawable.background_error_edit)
                        register.setTextColor(ContextCompat.getColor(this@AddApplianceActivity, R.color.white))
                        nameErrorText.text = getString(R.string.message_error_name)
                        register.isEnabled = false
                    } else {
                        nameEdit.background = ContextCompat.getDrawable(this@AddApplianceActivity, R.drawable.background_default_edit_unfocused)
                        register.setTextColor(ContextCompat.getColor(this@AddApplianceActivity, R.color.color11))
                        nameErrorText.text = ""
                        register.isEnabled = true
                    }
                } else {
                    nameEdit.background = ContextCompat.getDrawable(this@AddApplianceActivity, R.drawable.background_default_edit_unfocused)
                    register.setTextColor(ContextCompat.getColor(this@AddApplianceActivity, R.color.white))
                    nameErrorText.text = ""
                    register.isEnabled = false
                }
                // Shows the current length over 10. This listener sets no maximum length itself.
                nameEditCount.text = nameEdit.length().toString() + "/10"
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // back_6
        back_6.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                inputMethodManager.hideSoftInputFromWindow(codeEdit.windowToken, 0)
                codeEdit.setText("")
                if (codeEdit.hasFocus())
                    codeEdit.clearFocus()

                // animation
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.from_left))
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.to_right))

                // view move
                viewFlipper.displayedChild = viewFlipper.indexOfChild(page_5)

                // set default animation
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.from_right))
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this@AddApplianceActivity, R.anim.to_left))
            }
        })

        register_2.setOnClickListener(ApplianceCodeClickListener(this))

        // Requires the whole checked text to be hex digits.
        val codePattern = Pattern.compile("^[0-9a-fA-F]+$")
        codeEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (codeEdit.text.isNotEmpty()) {
                    // Checks exactly 6 characters, taken as three pairs that must each be hex,
                    // which is the same as 6 hex digits. For example, "0A1b2C" passes, "0A1b2G"
                    // fails on the third pair and "0A1b2" fails on length. Unlike the name field,
                    // any non-empty invalid input shows the error at once.
                    if (codeEdit.text.length == 6 && codePattern.matcher(codeEdit.text[0].toString() + codeEdit.text[1].toString()).find() && codePattern.matcher(codeEdit.text[2].toString() + codeEdit.text[3].toString()).find() && codePattern.matcher(codeEdit.text[4].toString() + codeEdit.text[5].toString()).find()) {
                        codeEdit.background = ContextCompat.getDrawable(this@AddApplianceActivity, R.drawable.background_default_edit_unfocused)
                        register_2.setTextColor(ContextCompat.getColor(this@AddApplianceActivity, R.color.color11))
                        codeErrorText.text = ""
                        register_2.isEnabled = true
                    } else {
                        codeEdit.background = ContextCompat.getDrawable(this@AddApplianceActivity, R.drawable.background_error_edit)
                        register_2.setTextColor(ContextCompat.getColor(this@AddApplianceActivity, R.color.white))
                        codeErrorText.text = getString(R.string.message_error_code)
                        register_2.isEnabled = false
                    }
                } else {
                    codeEdit.background = ContextCompat.getDrawable(this@AddApplianceActivity, R.drawable.background_default_edit_unfocused)
                    register_2.setTextColor(ContextCompat.getColor(this@AddApplianceActivity, R.color.white))
                    codeErrorText.text = ""
                    register_2.isEnabled = false
                }
                codeEditCount.text = codeEdit.length().toString() + "/6"
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // One LayoutTransition is shared by three containers. Enabling CHANGING animates size
        // changes, such as an error text appearing, over 100 ms.
        val transition = LayoutTransition()
        transition.enableTransitionType(LayoutTransition.CHANGING)
        transition.setDuration(100)
        refreshCon.setLayoutTransition(transition)
        page_5.setLayoutTransition(transition)
        page_6.setLayoutTransition(transition)
    }

    override fun onBackPressed() {
        // The indices assume the ViewFlipper's child order page_0, page_1, page_2, page_3, page_4,
        // page_4_2, page_5, page_6, so reordering the pages in the layout breaks this mapping.
        // Index 0 falls through to the default and closes the activity.
        when (viewFlipper.displayedChild) {
            1 -> back_1.callOnClick()
            2 -> back_2.callOnClick()
            3 -> back_3.callOnClick()
            4 -> back_4.callOnClick()
            5 -> back_4_2.callOnClick()
            6 -> back_5.callOnClick()
            7 -> back_6.callOnClick()
            else -> super.onBackPressed()
        }
    }

    override fun finish() {
        super.finish()
        // The exit animation is set right after super.finish so that it applies to this close.
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The database is closed only when it was opened and is still open, and the manager is
        // closed afterwards.
        if (this::sqLiteDatabase.isInitialized) {
            if (sqLiteDatabase.isOpen) {
                sqLiteDatabase.close()
            }
        }
        sqLiteManager.close()
    }

    /**
     * This callback runs only for configuration changes the activity is declared to handle; it
     * redraws the type grid so tile sizes and labels match the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        refreshApplianceList()
    }

    /**
     * A titleless dialog sized to its content; SRC_IN tints the indeterminate bar's drawable with
     * color4 while keeping the drawable's alpha.
     */
    inner class ProgressDialog(context: Context) : Dialog(context) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)
            val window = window
            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val progressIndeterminateHorizontal = findViewById<ProgressBar>(R.id.progressBar)
            val drawable = progressIndeterminateHorizontal.indeterminateDrawable
            drawable.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.color4), PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * A two-button confirmation dialog whose cancel and ok areas get listener objects built with
     * this dialog.
     */
    inner class CheckApplianceDialog(context: Context) : Dialog(context) {
        var checkApplianceDialog: CheckApplianceDialog = this
        val activity = this@AddApplianceActivity

        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)
            val window = window
            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val title = findViewById<TextView>(R.id.title)
            title.text = getString(R.string.dialog_title_check_appliance)
            val cancelText = findViewById<TextView>(R.id.cancelText)
            cancelText.text = getString(R.string.dialog_button_no)
            val okText = findViewById<TextView>(R.id.okText)
            okText.text = getString(R.string.dialog_button_yes)
            val cancel = findViewById<FrameLayout>(R.id.cancel)
            cancel.setOnClickListener(CheckApplianceDismissListener(this@CheckApplianceDialog))
            val ok = findViewById<FrameLayout>(R.id.ok)
            ok.setOnClickListener(CheckApplianceRegisterListener(this@CheckApplianceDialog))
        }

        /**
         * Every call to dismiss, whichever path makes it, also starts CheckApplianceControlAction
         * after a token refresh.
         */
        override fun dismiss() {
            super.dismiss()
            RecipeApplication.refreshToken(CheckApplianceControlAction(this@CheckApplianceDialog))
        }
    }
}
