/*
 * Runs a paged setup flow in a ViewFlipper: a start page that checks location permissions and GPS,
 * a BLE scan list, a Wi-Fi list and a later page, moving forward on success and back through each
 * page's back button. BLE advertisements arrive in scanCallback, are filtered to 10-byte
 * manufacturer data, parsed into BLEScannedModel entries kept in bleScannedMap in arrival order,
 * and shown as tagged cards in bleListView. Tapping a card sets bleState, stores bleAddress and
 * opens a GATT connection kept in bluetoothGattHashMap. Later device commands go to that address's
 * queue in bleCallbackManager.queueMap, and ChangeHubOnCreateHandler observes bleState.
 * CountDownTimer fields act as watchdogs for the scan, connection and Wi-Fi steps; onPause returns
 * the flow to the first page, and onDestroy stops the scan, closes every gatt and unregisters the
 * Bluetooth state receiver.
 */
package com.melratix.recipe

import android.animation.LayoutTransition
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import android.app.Dialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.melratix.recipe.customListener.ListenableQueue
import com.melratix.recipe.customListener.OnSingleClickListener
import com.melratix.recipe.manager.BLECallbackManager
import com.melratix.recipe.model.BLEScannedModel
import com.melratix.recipe.model.BLEWriteModel
import java.util.concurrent.ConcurrentHashMap

/**
 * The inner dialogs and the listener objects built with this read and write the public fields
 * below, so those fields are the state the whole flow shares.
 */
class ChangeHubActivity : AppCompatActivity() {
    // LiveData
    private val bleState = MutableLiveData<String>()

    // bleStateListener
    lateinit var bleCallbackManager: BLECallbackManager

    // Timer
    var baseTimer: CountDownTimer? = null
    /**
     * Set in onResume to a 6 s timer that only dismisses the progress dialog, and replaced in
     * DisconnectedBLEDialog.dismiss; the start button and onPause cancel it so it cannot close a
     * progress dialog opened for a later step.
     */
    var resumeTimer: CountDownTimer? = null
    /**
     * A 9 s timer that animates bleProgress and calls stopScanBLE when it ends; each startScanBLE
     * cancels and replaces it, so only one scan countdown runs at a time.
     */
    private var scanBLETimer: CountDownTimer? = null
    var registerTimer: CountDownTimer? = null
    var registerFinishTimer: CountDownTimer? = null
    /**
     * A 20 s connection watchdog started by startConnection while the device is disconnected; it
     * is cancelled once getConnectionState reports STATE_CONNECTED, and onPause also cancels it.
     */
    var connectTimer: CountDownTimer? = null
    /**
     * A 20 s watchdog started by startScanWiFi; if it runs out while page index 2 is still shown,
     * all dialogs are closed and a disconnected toast is shown.
     */
    var startScanWiFiTimer: CountDownTimer? = null
    var scanWiFiTimer: CountDownTimer? = null
    var connectWiFiTimer: CountDownTimer? = null
    var stopBLETimer: CountDownTimer? = null

    // InputMethodManager
    lateinit var inputMethodManager: InputMethodManager

    // DialogManager
    lateinit var progressDialog: ProgressDialog
    lateinit var permissionDialog: PermissionDialog
    lateinit var disconnectedBLEDialog: DisconnectedBLEDialog
    lateinit var wifiPasswordDialog: WiFiPasswordDialog

    /**
     * Becomes true at the end of onCreate and false first thing in onDestroy; the one-second retry
     * runnables in startScanBLE and startScanWiFi check it so they stop rescheduling after the
     * activity is destroyed.
     */
    var onActivity = false

    /**
     * mutableMapOf keeps insertion order, and scanCallback removes and re-inserts a device to move
     * it to the end, so iteration order matches the order of cards in bleListView; startScanBLE
     * clears it on every new scan.
     */
    val bleScannedMap = mutableMapOf<String, BLEScannedModel>() // (bleAddress, DeviceModel)
    /**
     * hubId, productId, gatewayId and name come from the launching intent's extras in onCreate; -1
     * and "" mean the extra was absent.
     */
    var hubId = ""
    var productId = -1
    var gatewayId = -1
    var bleName = ""
    /**
     * The MAC address of the card the user tapped, or "" when none is selected; startDisconnection
     * resets it to "", and onPause chooses between a full disconnect and a queued CMD019 write
     * based on it.
     */
    var bleAddress = ""
    var serialNumber = ""
    var name = ""

    private lateinit var bluetoothManager: BluetoothManager
    lateinit var bluetoothAdapter: BluetoothAdapter
    /**
     * True only while the adapter is on: set in onCreate if the adapter is already enabled, and
     * afterwards by bluetoothStateReceiver; startScanBLE and startScanWiFi do nothing but enable
     * and retry while it is false.
     */
    private var bluetoothState = false

    /**
     * Assigned in onCreate only when the adapter returns a scanner, and assigned again on
     * STATE_ON, because the adapter may return no scanner while Bluetooth is off.
     */
    lateinit var bluetoothLeScanner: BluetoothLeScanner

    /**
     * A ConcurrentHashMap keyed by device address; startDisconnection only disconnects the
     * entries, and they are closed in onDestroy or when startConnection replaces one for the same
     * address.
     */
    var bluetoothGattHashMap = ConcurrentHashMap<String, BluetoothGatt>() // key(address), value(BluetoothGatt)
    /**
     * Read only in onPause: while false and a device is selected, onPause queues CMD019 for that
     * device instead of disconnecting every gatt.
     */
    var registerFinish = false
    /**
     * Calls findViewById on each access instead of caching the view.
     */
    val viewFlipper: ViewFlipper get() = findViewById(R.id.viewFlipper)

    /**
     * The transition is set before super.onCreate so the slide-in animation applies to this
     * activity's entry.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // anim
        overridePendingTransition(R.anim.from_right, R.anim.to_left)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_hub)

        // Only read when extras exist. getString("hubId") is nullable and toString is called on
        // it, so a missing hubId becomes the text "null" rather than "".
        intent.extras?.let {
            hubId = it.getString("hubId").toString()
            productId = it.getInt("productId", -1)
            gatewayId = it.getInt("gatewayId", -1)
            name = it.getString("name", "")
        }

        // InputMethodManager
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // BLE - BluetoothStateReceiver
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Registered before the adapter check, so it is registered even on the finish path and
        // onDestroy can always unregister it.
        registerReceiver(bluetoothStateReceiver, filter)

        bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // getAdapter returns null on devices without Bluetooth; finish() does not end onCreate, so
        // the listener setup below still runs.
        val adapter: BluetoothAdapter? = bluetoothManager.adapter
        if (adapter == null) {
            // 기기의 bluetooth 동작 오류(불가) - App finish
            Toast.makeText(this, getString(R.string.toast_inoperative_bluetooth), Toast.LENGTH_SHORT).show()
            finish()
        } else {
            bluetoothAdapter = adapter

            // The let leaves bluetoothLeScanner unassigned if the adapter returns null, which can
            // happen while Bluetooth is off.
            bluetoothAdapter.bluetoothLeScanner?.let { bluetoothLeScanner = it }

            // enable() only starts the switch-on; bluetoothState stays false until
            // bluetoothStateReceiver receives STATE_ON.
            if (!bluetoothAdapter.isEnabled) {
                // bluetooth 비활성화 상태면 bluetooth 활성화
                bluetoothAdapter.enable()
            } else {
                // bluetooth 활성화 상태
                bluetoothState = true
            }

            // BLECallbackManager
            bleCallbackManager = BLECallbackManager(bleState)

            // LiveData
            bleState.observe(this, ChangeHubOnCreateHandler(this))
        }

        // top
        findViewById<FrameLayout>(R.id.back_0).setOnClickListener {
            finish()
        }

        // page_1
        findViewById<Button>(R.id.start).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // Stops the onResume auto-dismiss timer so it cannot close the progress dialog of
                // the step that starts here.
                resumeTimer?.cancel()

                // locationManager
                val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // gpsEnabled
                val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

                // When permissions are missing, permissionCheck shows PermissionDialog itself;
                // onRequestPermissionsResult later triggers this click again once both permissions
                // are granted on page 0.
                if (permissionCheck()) {
                    if (gpsEnabled) {
                        // page_1 -> page_2
                        findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild = findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(findViewById(R.id.page_2))

                        // BLE, startScanBLE()
                        startScanBLE()
                    } else {
                        // page_1 finish -> (locationSetting) -> return page_1
                        Toast.makeText(this@ChangeHubActivity, getString(R.string.toast_necessary_gps), Toast.LENGTH_LONG).show()
                        // Sends the user to the system location settings; coming back runs
                        // onResume, and the user taps start again to move on.
                        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 999)
                    }
                }
            }
        })

        // page_2
        findViewById<FrameLayout>(R.id.back_2).setOnClickListener(ResetClickListener(this))

        // (View) LayoutTransition
        val transition = LayoutTransition()
        // The transition is shared by bleListViewCon and wifiListViewCon, so containers resize
        // over 100 ms as cards are added or removed.
        transition.enableTransitionType(LayoutTransition.CHANGING)
        transition.setDuration(100)

        // (LinearLayout) add transition in cardlistview
        findViewById<LinearLayout>(R.id.bleListViewCon).layoutTransition = transition

        // (ProgressBar) color
        findViewById<ProgressBar>(R.id.bleProgress).indeterminateDrawable.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)

        // (LinearLayout) Refresh
        findViewById<LinearLayout>(R.id.bleRefresh).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                if (permissionCheck()) {
                    // BLE, startScanBLE()
                    startScanBLE()
                }
            }
        })

        // page_3
        findViewById<FrameLayout>(R.id.back_3).setOnClickListener(object : OnSingleClickListener() {
            // Going back from the Wi-Fi list stops the Wi-Fi countdown, queues CMD019 for the
            // selected device and slides back to page_2, keeping the progress dialog up for
            // whatever follows.
            override fun onSingleClick(v: View?) {
                // status changed, 3 -> 2, Wi-Fi Scan cancel
                scanWiFiTimer?.cancel()

                // UI
                findViewById<ProgressBar>(R.id.wifiProgress).visibility = View.GONE
                findViewById<LinearLayout>(R.id.wifiRefresh).visibility = View.GONE

                // BLE, stopScanBLE()
                stopScanBLE()

                // show progressDialog
                showInfinityProgress()

                // BLE disconnect request
                val queue: ListenableQueue<BLEWriteModel>? = bleCallbackManager.queueMap[bleAddress]
                // The write is offered only if bleCallbackManager already has a queue for
                // bleAddress, and it requires a gatt stored under that address in
                // bluetoothGattHashMap.
                queue?.let { queue.offer(BLEWriteModel(bluetoothGattHashMap[bleAddress]!!, "CMD019")) }

                // 3 -> 2
                findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation = AnimationUtils.loadAnimation(this@ChangeHubActivity, R.anim.from_left)
                findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation = AnimationUtils.loadAnimation(this@ChangeHubActivity, R.anim.to_right)
                findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild = findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(findViewById(R.id.page_2))
                findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation = AnimationUtils.loadAnimation(this@ChangeHubActivity, R.anim.from_right)
                findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation = AnimationUtils.loadAnimation(this@ChangeHubActivity, R.anim.to_left)
            }
        })

        // page_3
        // (View) LayoutTransition
        findViewById<LinearLayout>(R.id.wifiListViewCon).layoutTransition = transition

        // (ProgressBar) color
        findViewById<ProgressBar>(R.id.wifiProgress).indeterminateDrawable.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)

        // (LinearLayout) Refresh
        findViewById<LinearLayout>(R.id.wifiRefresh).setOnClickListener(object : OnSingleClickListener() {
            // Reruns startScanWiFi for the device already selected on page_2, so bleAddress must
            // still be set.
            override fun onSingleClick(v: View?) {
                // permission check
                if (permissionCheck()) {
                    // startScanWiFi()
                    startScanWiFi(bleAddress)
                }
            }
        })

        // page_5
        findViewById<FrameLayout>(R.id.back_5).setOnClickListener(StopScanClickListener(this))
        findViewById<View>(R.id.back_5Filter).setOnClickListener(BackFiveFilterClick())

        onActivity = true
    }

    /**
     * Handles request code 777 only. The grant must cover at least two permissions and both must
     * be granted; permissionCheck is then rerun, and if the first page is showing, the start click
     * is replayed so the user does not have to tap again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            777 -> if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                if (permissionCheck()) {
                    // permission allowed
                    Toast.makeText(this, getString(R.string.toast_allowed_permission), Toast.LENGTH_SHORT).show()

                    if (findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild == 0) {
                        // start()
                        findViewById<Button>(R.id.start).callOnClick()
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Maps the visible page index to that page's back button: 1 is page_2, 2 is page_3, 3 is
     * page_5. For index 3, back is ignored while back_5Filter is visible, and index 0 leaves the
     * activity normally.
     */
    override fun onBackPressed() {
        when (findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild) {
            1 -> findViewById<FrameLayout>(R.id.back_2).callOnClick()
            2 -> findViewById<FrameLayout>(R.id.back_3).callOnClick()
            3 -> if (findViewById<View>(R.id.back_5Filter).visibility == View.GONE) {
                findViewById<FrameLayout>(R.id.back_5).callOnClick()
            }
            else -> super.onBackPressed()
        }
    }

    /**
     * The reverse slide is set after super.finish so it applies to the closing transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    /**
     * onActivity is cleared first so any pending enable-and-retry runnable stops. Then the scan is
     * stopped, every gatt is closed, and the receiver registered in onCreate is unregistered
     * before super.onDestroy.
     */
    override fun onDestroy() {
        onActivity = false

        baseTimer?.cancel()

        dismissAllDialog()

        stopScanBLE()
        bluetoothGattHashMap.values.forEach { it.close() }

        unregisterReceiver(bluetoothStateReceiver) // BLE - BluetoothStateReceiver
        super.onDestroy()
    }

    /**
     * Returns true only when both fine and coarse location are granted. Otherwise it creates
     * PermissionDialog once, shows it only if it is not already showing, and returns false so
     * callers skip their action.
     */
    private fun permissionCheck(): Boolean {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Manifest.permission.ACCESS_FINE_LOCATION, COARSE 권한 획득 상태
            return true
        } else {
            // Manifest.permission.ACCESS_FINE_LOCATION, COARSE 권한 미획득 상태

            if (!::permissionDialog.isInitialized) {
                permissionDialog = PermissionDialog(this)
            }

            if (!permissionDialog.isShowing) {
                permissionDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                permissionDialog.ownerActivity = this
                permissionDialog.show()
            }

            return false
        }
    }

    /**
     * A title-less, wrap-content dialog built from dialog_permission; its goSettings and ok
     * buttons are handled by separate listener classes given this dialog.
     */
    inner class PermissionDialog internal constructor(context: Context) : Dialog(context) {
        val permissionDialog = this

        init {
            // (Dialog) TitleBar 없애기
            requestWindowFeature(Window.FEATURE_NO_TITLE)

            // (Dialog) xml 파일 연결
            setContentView(R.layout.dialog_permission)

            // (Dialog) layout 설정
            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            findViewById<FrameLayout>(R.id.goSettings).setOnClickListener(GoSettingsClickListener(this))

            findViewById<FrameLayout>(R.id.ok).setOnClickListener(PermissionOkClickListener(this))
        }
    }

    /**
     * Wrapped in runOnUiThread so BLE callbacks and timers may call it from any thread. The dialog
     * is created once and reused; it is not cancelable by the user, and nothing is shown while
     * finishing or when it is already visible.
     */
    fun showInfinityProgress() {
        runOnUiThread {
            if (!::progressDialog.isInitialized) {
                progressDialog = ProgressDialog(this)
            }

            if (isFinishing == false && progressDialog.isShowing == false) {
                progressDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                progressDialog.ownerActivity = this
                progressDialog.setCancelable(false)
                progressDialog.show()
            }
        }
    }

    /**
     * Does nothing if the dialog was never created, is not showing, or the activity is finishing.
     */
    fun dismissInfinityProgress() {
        runOnUiThread {
            if (isFinishing == false && ::progressDialog.isInitialized && progressDialog.isShowing) {
                progressDialog.dismiss()
            }
        }
    }

    /**
     * Closes the progress dialog through dismissInfinityProgress, then each other dialog that
     * exists and is showing, all on the UI thread.
     */
    fun dismissAllDialog() {
        dismissInfinityProgress()

        runOnUiThread {
            if (isFinishing == false && ::permissionDialog.isInitialized && permissionDialog.isShowing) {
                permissionDialog.dismiss()
            }

            if (isFinishing == false && ::disconnectedBLEDialog.isInitialized && disconnectedBLEDialog.isShowing) {
                disconnectedBLEDialog.dismiss()
            }

            if (isFinishing == false && ::wifiPasswordDialog.isInitialized && wifiPasswordDialog.isShowing) {
                wifiPasswordDialog.dismiss()
            }
        }
    }

    /**
     * Uses the outer activity only for the color lookup; showInfinityProgress creates and
     * configures it.
     */
    inner class ProgressDialog internal constructor(context: Context) : Dialog(context) {
        init {
            // TitleBar 없애기
            requestWindowFeature(Window.FEATURE_NO_TITLE)

            // xml 파일 연결
            setContentView(R.layout.dialog_progress)

            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            // color
            findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.color4), PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Every resume starts a new 6 s timer that closes the progress dialog; it pairs with onPause,
     * which shows that dialog after returning to page 0, so the spinner stays up for at most about
     * 6 s after coming back.
     */
    override fun onResume() {
        super.onResume()

        resumeTimer = object : CountDownTimer(6000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                dismissInfinityProgress()
            }
        }.start()
    }

    /**
     * Only acts while page index 1 or 2 (the BLE list or the Wi-Fi list) is visible; the other
     * pages are left as they are when the activity is paused.
     */
    override fun onPause() {
        super.onPause()

        val flipper = findViewById<ViewFlipper>(R.id.viewFlipper)
        if ((flipper.displayedChild in 1..2)) {
            resumeTimer?.cancel()

            connectTimer?.cancel()
            startScanWiFiTimer?.cancel()
            scanWiFiTimer?.cancel()
            connectWiFiTimer?.cancel()

            // With no selected device, every gatt is disconnected and all write queues are
            // dropped. With a selected device whose registration has not finished, CMD019 is
            // queued for it instead, and the gatt stays in place.
            if (bleAddress == "") {
                // BLE
                startDisconnection()

                bleCallbackManager.queueMap.clear()
            } else {
                if (!registerFinish) {
                    // register success 전
                    val queue: ListenableQueue<BLEWriteModel>? = bleCallbackManager.queueMap[bleAddress]
                    queue?.let { queue.offer(BLEWriteModel(bluetoothGattHashMap[bleAddress]!!, "CMD019")) }
                }
            }

            // Dialogs are closed before the page reset so none stays over page 0.
            dismissAllDialog()

            // UI
            findViewById<ProgressBar>(R.id.wifiProgress).visibility = View.GONE
            findViewById<LinearLayout>(R.id.wifiRefresh).visibility = View.GONE

            // BLE, stopScanBLE()
            stopScanBLE()

            // all screen to page_1
            findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation = AnimationUtils.loadAnimation(this, R.anim.from_left)
            findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation = AnimationUtils.loadAnimation(this, R.anim.to_right)
            // Jumps straight to page 0 with the reverse animation, then restores the forward pair
            // for later moves.
            findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild = 0
            findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation = AnimationUtils.loadAnimation(this, R.anim.from_right)
            findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation = AnimationUtils.loadAnimation(this, R.anim.to_left)

            // Shown last so the user sees it on return; the timer from onResume dismisses it.
            showInfinityProgress()
        }
    }

    /**
     * A title-less dialog from dialog_disconnected_ble whose dismiss also moves the flow back to
     * the device list.
     */
    inner class DisconnectedBLEDialog internal constructor(context: Context) : Dialog(context) {
        val disconnectedBLEDialog = this

        init {
            // (Dialog) TitleBar 없애기
            requestWindowFeature(Window.FEATURE_NO_TITLE)

            // (Dialog) xml 파일 연결
            setContentView(R.layout.dialog_disconnected_ble)

            // (Dialog) layout 설정
            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            findViewById<FrameLayout>(R.id.ok).setOnClickListener(DisconnectedOkClickListener(this))
        }

        /**
         * Requires ownerActivity to be set before dismiss. If a page past index 1 is showing, it
         * slides back to page_2, shows the progress dialog and replaces resumeTimer with a
         * DisconnectedResumeTimer of 6000 ms and 1000 ms steps before the dialog is actually
         * dismissed.
         */
        override fun dismiss() {
            val activity: Activity? = disconnectedBLEDialog.ownerActivity
            val flipper = activity?.findViewById<ViewFlipper>(R.id.viewFlipper)!!

            if ((flipper.displayedChild > 1)) {
                flipper.inAnimation = AnimationUtils.loadAnimation(this@ChangeHubActivity, R.anim.from_left)
                flipper.outAnimation = AnimationUtils.loadAnimation(this@ChangeHubActivity, R.anim.to_right)
                flipper.displayedChild = 1
                flipper.inAnimation = AnimationUtils.loadAnimation(this@ChangeHubActivity, R.anim.from_right)
                flipper.outAnimation = AnimationUtils.loadAnimation(this@ChangeHubActivity, R.anim.to_left)

                // progress show
                showInfinityProgress()

                // Resume Timer
                resumeTimer?.cancel()
                resumeTimer = DisconnectedResumeTimer(this, 6000, 1000).start()
            }

            super.dismiss()
        }
    }

    /**
     * Asks the BluetoothManager for the GATT state of the device at address. Disconnected: start a
     * 20 s watchdog and open a direct connection. Connected: only cancel the watchdog. Any other
     * state (connecting, disconnecting) leaves everything unchanged.
     */
    fun startConnection(address: String) {
        val device = bluetoothAdapter.getRemoteDevice(address)
        val state = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT)

        if (state == BluetoothProfile.STATE_DISCONNECTED) { // not connect
            // connectTimer
            connectTimer?.cancel()
            // When no connection arrives in 20 s, the progress dialog is closed, a disconnected
            // toast is shown and a fresh BLE scan starts so the user can choose again.
            connectTimer = object : CountDownTimer(20000, 1000) {
                override fun onTick(millisUntilFinished: Long) {} // nothing
                override fun onFinish() {
                    dismissInfinityProgress()

                    Toast.makeText(this@ChangeHubActivity, getString(R.string.dialog_title_disconnected_ble), Toast.LENGTH_SHORT).show()

                    startScanBLE()
                }
            }.start()

            device?.let {
                // autoConnect false asks for a direct connection. The gatt is kept per address so
                // startDisconnection and queued writes can reach it; one it replaces is closed.
                val gatt = it.connectGatt(this, false, bleCallbackManager)
                bluetoothGattHashMap.put(address, gatt)?.close()
            }
        } else if (state == BluetoothProfile.STATE_CONNECTED) { // case Only CONNECTED(BluetoothProfile.STATE_DISCONNECTED, CONNECTING notUse)
            // connectTimer cancel, (Because when connected, BluetoothProfile.STATE_CONNECTED)
            connectTimer?.cancel()
        }
    }

    /**
     * Only disconnect is called, not close, so the gatt objects stay in bluetoothGattHashMap until
     * onDestroy closes them or startConnection replaces one for the same address.
     */
    fun startDisconnection() {
        for (entry in bluetoothGattHashMap.entries) {
            val gatt = entry.value
            gatt.disconnect()
        }

        bleAddress = ""
    }

    /**
     * Resets the scan list and progress bar, starts an unfiltered low-latency scan and a 9 s timer
     * that stops it. If Bluetooth is off, it enables the adapter and retries once per second.
     */
    fun startScanBLE() {
        if (bluetoothState) {
            // Scan BLE

            // scanned Device
            bleScannedMap.clear()

            // remove list
            findViewById<LinearLayout>(R.id.bleListView).removeAllViews()

            // ProgressBar start
            if (Build.VERSION.SDK_INT >= 24) {
                // setProgress with an animate flag exists only from API 24; older versions use the
                // plain progress setter.
                findViewById<ProgressBar>(R.id.bleProgress).setProgress(0, false)
            } else {
                findViewById<ProgressBar>(R.id.bleProgress).progress = 0
            }
            findViewById<ProgressBar>(R.id.bleProgress).visibility = View.VISIBLE

            // (LinearLayout) refresh visibility
            findViewById<LinearLayout>(R.id.bleRefresh).visibility = View.GONE

            // starScan
            bluetoothLeScanner.startScan(null,
                    ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build(), scanCallback)

            // stopScan Timer
            scanBLETimer?.cancel()
            // Ticks every 100 ms and maps elapsed time onto 0..100: progress = (9000 -
            // millisUntilFinished) / 90, e.g. 4500 ms left gives 4500 / 90 = 50.
            scanBLETimer = object : CountDownTimer(9000, 100) {
                override fun onTick(millisUntilFinished: Long) {
                    // ProgressBar
                    if (Build.VERSION.SDK_INT >= 24) {
                        findViewById<ProgressBar>(R.id.bleProgress).setProgress((9000 - millisUntilFinished.toInt()) / 90, true)
                    } else {
                        findViewById<ProgressBar>(R.id.bleProgress).progress = (9000 - millisUntilFinished.toInt()) / 90
                    }
                }

                // The last tick may land below 100, so onFinish sets 100 explicitly before
                // stopping the scan.
                override fun onFinish() {
                    // ProgressBar finish
                    if (Build.VERSION.SDK_INT >= 24) {
                        findViewById<ProgressBar>(R.id.bleProgress).setProgress(100, true)
                    } else {
                        findViewById<ProgressBar>(R.id.bleProgress).progress = 100
                    }

                    // stopBLE
                    stopScanBLE()
                }
            }.start()
        } else {
            bluetoothAdapter.enable()

            // Bluetooth is off: request enable and retry each second until the receiver sets
            // bluetoothState or the activity is destroyed.
            Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                override fun run() {
                    if (onActivity) {
                        startScanBLE()
                    }
                }
            }, 1000)
        }
    }

    /**
     * Can be called when no scan is running: it cancels the countdown, hides the progress bar,
     * shows the refresh button and stops the scanner only if one was ever assigned.
     */
    fun stopScanBLE() {
        scanBLETimer?.cancel()

        // ProgressBar gone
        findViewById<ProgressBar>(R.id.bleProgress).visibility = View.GONE

        // (LinearLayout) refresh visibility
        findViewById<LinearLayout>(R.id.bleRefresh).visibility = View.VISIBLE

        // The scanner may never have been assigned if Bluetooth was off at onCreate and STATE_ON
        // never arrived.
        if (::bluetoothLeScanner.isInitialized) {
            bluetoothLeScanner.stopScan(scanCallback)
        }
    }

    /**
     * Starts a 20 s watchdog, shows the progress dialog, stops the BLE scan, clears the Wi-Fi list
     * and offers CMD010 to the address's write queue. While Bluetooth is off, it enables and
     * retries every second.
     */
    fun startScanWiFi(address: String) {
        if (bluetoothState) {
            // startScanWiFiTimer
            startScanWiFiTimer?.cancel()
            startScanWiFiTimer = object : CountDownTimer(20000, 1000) {
                override fun onTick(millisUntilFinished: Long) {} // nothing
                override fun onFinish() {
                    // PAGE 3? -> finish
                    val flipper = findViewById<ViewFlipper>(R.id.viewFlipper)
                    // Acts only if the Wi-Fi page is still the one shown when the 20 s run out;
                    // otherwise the flow has moved on and nothing is closed.
                    if ((flipper.displayedChild == 2)) {
                        // finish all dialog, return start screen
                        dismissAllDialog()

                        // disconnected Toast
                        Toast.makeText(this@ChangeHubActivity, getString(R.string.dialog_title_disconnected_ble), Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()

            // show progressDialog
            showInfinityProgress()

            // stopScanBLE()
            stopScanBLE()

            // remove list
            findViewById<LinearLayout>(R.id.wifiListView).removeAllViews()

            // Scan WiFi(CMD010)
            val queue: ListenableQueue<BLEWriteModel>? = bleCallbackManager.queueMap[address]
            // As with CMD019, nothing is sent if bleCallbackManager has no queue for address, and
            // a gatt must be stored for it.
            queue?.let { queue.offer(BLEWriteModel(bluetoothGattHashMap[address]!!, "CMD010")) }
        } else {
            bluetoothAdapter.enable()

            // Same retry as startScanBLE, once per second until bluetoothState is true or the
            // activity is destroyed.
            Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                override fun run() {
                    if (onActivity) {
                        startScanWiFi(address)
                    }
                }
            }, 1000)
        }
    }

    /**
     * Shows name in the formatted title, and the low-signal notice only when lowSignal is true;
     * the ok button starts disabled, and PasswordTextWatcher is attached to the password field.
     */
    inner class WiFiPasswordDialog internal constructor(context: Context, name: String, lowSignal: Boolean) : Dialog(context) {
        val wifiPasswordDialog = this

        init {
            // (Dialog) TitleBar 없애기
            requestWindowFeature(Window.FEATURE_NO_TITLE)

            // (Dialog) xml 파일 연결
            setContentView(R.layout.dialog_wifi_password)

            // (Dialog) layout 설정
            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            // set title
            findViewById<TextView>(R.id.title).text = String.format(getString(R.string.dialog_title_wifi_password), name)

            // passwordEdit
            findViewById<EditText>(R.id.passwordEdit).addTextChangedListener(PasswordTextWatcher(this))

            // lowSignalText
            if (lowSignal) {
                findViewById<TextView>(R.id.lowSignalText).visibility = View.VISIBLE
            }

            // button cancel,ok
            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(WiFiCancelClick(this))
            findViewById<FrameLayout>(R.id.ok).isEnabled = false
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(WiFiOkClickListener(this, name))
        }

        /**
         * The keyboard request is posted to the field so it runs after the dialog window is laid
         * out and focused.
         */
        override fun show() {
            super.show()

            // request keyboard
            findViewById<EditText>(R.id.passwordEdit).requestFocus()
            findViewById<EditText>(R.id.passwordEdit).post(ShowFocusRunnable(this))
        }

        /**
         * Hides the keyboard and empties the field before closing, so a reused dialog opens with
         * no old password.
         */
        override fun dismiss() {
            // close keyboard and clear focus
            inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.passwordEdit).windowToken, 0)
            findViewById<EditText>(R.id.passwordEdit).setText("")
            if (findViewById<EditText>(R.id.passwordEdit).hasFocus()) {
                findViewById<EditText>(R.id.passwordEdit).clearFocus()
            }

            super.dismiss()
        }
    }

    // BLE
    private val bluetoothStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Only ACTION_STATE_CHANGED is handled. STATE_ON marks Bluetooth usable, reassigns the
        // scanner and reruns permissionCheck, which may show the permission dialog. STATE_OFF
        // clears the flag and switches the adapter back on. Intermediate states change nothing.
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                if (state == BluetoothAdapter.STATE_ON) {
                    // bluetooth on
                    bluetoothState = true

                    bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner

                    permissionCheck()
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    // bluetooth off
                    bluetoothState = false

                    // BluetoothAdapter enable
                    bluetoothAdapter.enable()
                }
            }
        }
    }

    private val scanCallback: ScanCallback = object : ScanCallback() {
        // Each result is kept only if its scan record has exactly 10 bytes of manufacturer data
        // for the given id. The model is updated or created, moved to the end of bleScannedMap,
        // stale entries are dropped, and the device card is added or refreshed.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // callbackType - CALLBACK_TYPE_ALL_MATCHES, CALLBACK_TYPE_FIRST_MATCH, CALLBACK_TYPE_MATCH_LOST
            // result: result.device
            // beacon info
            val rssi = result.rssi
            // Despite the name, the value is stored in milliseconds: nanoseconds divided by
            // 1,000,000, e.g. 5,000,000,000 ns becomes 5000. entryInvalidCheck compares these
            // values.
            val timestampNanos = result.timestampNanos / 1000000
            val scanRecord = result.scanRecord

            scanRecord?.let { // nullable
                // bluetoothName - manufacturerData
                val rawData = it.getManufacturerSpecificData(0x004C)
                // In debug mode the raw bytes are logged, including records that fail the size
                // check below.
                if (ControlApplication.debugMode) {
                    Log.e("BLETest", "rawData: " + ControlApplication.getDataToHex(rawData))
                    rawData?.let { data -> listViewOutput(result.device.address, data) }
                }

                // Any other length, or no data for that id, ends the callback without touching the
                // map or the list.
                if (rawData != null && rawData.size == 10) {
                    // macAddress - uuid
                    val uuid = result.device.address
                    // bleName - deviceName
                    val bleName = result.device.name
                    // deviceAddress - Hub MAC address
                    val deviceAddressHex = ControlApplication.byteArrayToBinary(ControlApplication.byteArrayOfInts(rawData[7].toInt(), rawData[8].toInt(), rawData[9].toInt()))
                    val deviceAddress = StringBuilder()
                    for (i in 0..2) {
                        deviceAddress.append(deviceAddressHex.substring((8 * i), (8 * (i + 1))))
                        if (i != 2) {
                            deviceAddress.append(":")
                        }
                    }
                    // protocolVersion - 0~9
                    val protocolVersion = rawData[1]
                    // serviceCid - cid!!.bit && service!!.bit : 1(enable)
                    val serviceCidHex = ControlApplication.byteArrayToBinary(rawData[3])
                    // Each of the first 8 characters of byte 3's binary string becomes one Int,
                    // giving an 8-entry list.
                    val serviceCid: MutableList<Int> = ArrayList()
                    for (i in 0..7) {
                        serviceCid.add(serviceCidHex.substring(i, i + 1).toInt())
                    }
                    // isDeviceAuthDone - 0(미인증), 1(인증)
                    val isDeviceAuthDone = rawData[4]

                    // DeviceModel, add or set
                    val model: BLEScannedModel
                    // The map size is taken before any insert, so 0 means this is the first valid
                    // result since the scan started.
                    val size = bleScannedMap.size
                    var created = false
                    var newIndex = false
                    // An already known address reuses its model, so its card is updated rather
                    // than added again.
                    model = if (bleScannedMap.containsKey(uuid)) {
                        bleScannedMap[uuid]!!
                    } else {
                        created = true
                        BLEScannedModel(uuid)
                    }

                    model.bleName = bleName
                    model.serviceCid = serviceCid
                    model.deviceAddress = deviceAddress.toString()
                    // status is cleared on every advertisement.
                    model.status = ""
                    model.rssi = rssi
                    model.isDeviceAuthDone = isDeviceAuthDone
                    model.protocolVersion = protocolVersion.toString()
                    model.timestampNanos = timestampNanos
                    if (created) {
                        bleScannedMap.put(uuid, model)
                    }

                    // 나중에 연결된 기기가 순서상에서 앞 순서가 됨 --> 방지를 위해 new 데이터를 마지막으로 보냄
                    val iterator: Iterator<Map.Entry<String, BLEScannedModel>> = bleScannedMap.entries.iterator()
                    while (iterator.hasNext()) {
                        val entry = iterator.next()
                        if (entry.key == uuid) {
                            if (bleScannedMap.size > 1) {
                                bleScannedMap.entries.remove(entry)

                                bleScannedMap[model.uuid] = model
                            }

                            newIndex = true
                            break
                        }
                    }

                    // remove invalid data
                    entryInvalidCheck(timestampNanos)

                    // add listView
                    if (size == 0) {
                        addDeviceCardView(rssi, model)
                    } else {
                        if (created) {
                            addDeviceCardView(rssi, model)
                        } else {
                            if (newIndex) {
                                // deviceAddress
                                val deviceAddressTxt = findViewById<LinearLayout>(R.id.bleListView).findViewWithTag<LinearLayout>(model.name).findViewWithTag<TextView>("deviceAddress")
                                deviceAddressTxt.text = model.deviceAddress

                                // rssiTxt
                                var descriptionResourceId = R.string.rssi_unknown
                                var rssiResourceId = R.drawable.ic_signal_ui
                                // Signal buckets: -100 or less is unknown, -99..-77 low1, -76..-55
                                // low2, -54..-34 high1, above -34 high2; e.g. -60 fails -77 and
                                // matches -55, giving rssi_low2 and ic_signal2_ui.
                                if (rssi <= -100) {
                                    descriptionResourceId = R.string.rssi_unknown
                                    rssiResourceId = R.drawable.ic_signal_ui
                                } else if (rssi <= -77) {
                                    descriptionResourceId = R.string.rssi_low1
                                    rssiResourceId = R.drawable.ic_signal1_ui
                                } else if (rssi <= -55) {
                                    descriptionResourceId = R.string.rssi_low2
                                    rssiResourceId = R.drawable.ic_signal2_ui
                                } else if (rssi <= -34) {
                                    descriptionResourceId = R.string.rssi_high1
                                    rssiResourceId = R.drawable.ic_signal3_ui
                                } else if (rssi > -34) {
                                    descriptionResourceId = R.string.rssi_high2
                                    rssiResourceId = R.drawable.ic_signal4_ui
                                }

                                val rssiTxt = findViewById<LinearLayout>(R.id.bleListView).findViewWithTag<LinearLayout>(model.name).findViewWithTag<TextView>("rssi")
                                rssiTxt.text = resources.getString(descriptionResourceId) + " (RSSI: " + model.rssi.toString() + ")"

                                // rssi Image
                                val rssiImg = findViewById<LinearLayout>(R.id.bleListView).findViewWithTag<LinearLayout>(model.name).findViewWithTag<ImageView>("rssiImg")
                                rssiImg.setImageResource(rssiResourceId)
                            }
                        }
                    }
                } else {
                    // Returns from onScanResult only; the scan goes on.
                    return
                }
            }
        }
    }

    /**
     * Walks bleScannedMap with an explicit iterator so entries can be removed during the walk. An
     * entry is stale when it is more than 3200 older than nowNano, in the same millisecond units
     * as timestampNanos.
     */
    private fun entryInvalidCheck(nowNano: Long) {
        val iterator = bleScannedMap.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()

            // Example: nowNano 10000 with an entry at 6700 gives 3300 > 3200, so it is removed; an
            // entry at 6800 gives exactly 3200 and is kept.
            var invalid = false

            // nowNano invalid
            if ((nowNano - entry.value.timestampNanos) > (1000 * 2) + 1200) {
                // older than 3.2 s
                invalid = true
            }

            // true = invalid data
            if (invalid) {
                // remove list
                findViewById<LinearLayout>(R.id.bleListView).removeView(findViewById<LinearLayout>(R.id.bleListView).findViewWithTag(entry.value.name))

                // remove map
                iterator.remove()
            }
        }
    }

    /**
     * Inflates one card, tags the card with item.name and its child views with fixed strings so
     * scanCallback and entryInvalidCheck can find them later, sets the signal text and icon, and
     * appends the card to the bottom of bleListView, following the map's order.
     */
    private fun addDeviceCardView(rssi: Int, item: BLEScannedModel) {
        // (LinearLayout) DeviceListItem AddView
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val deviceListItem = inflater.inflate(R.layout.item_ble_list, null) as LinearLayout
        // (LinearLayout) DeviceListItem tag
        deviceListItem.tag = item.name

        // (TextView) name
        val name = deviceListItem.findViewById<TextView>(R.id.name)
        name.tag = "name"
        name.text = item.name

        // (TextView) bleName, deviceAddress
        val deviceAddress = deviceListItem.findViewById<TextView>(R.id.deviceAddress)
        deviceAddress.tag = "deviceAddress"
        deviceAddress.text = item.deviceAddress

        // (ImageView) RssiImg, setImageResource
        var descriptionResourceId = R.string.rssi_unknown
        var rssiResourceId = R.drawable.ic_signal_ui
        // The same bucket boundaries as in scanCallback; both ladders must change together or new
        // and refreshed cards will disagree.
        if (rssi <= -100) {
            descriptionResourceId = R.string.rssi_unknown
            rssiResourceId = R.drawable.ic_signal_ui
        } else if (rssi <= -77) {
            descriptionResourceId = R.string.rssi_low1
            rssiResourceId = R.drawable.ic_signal1_ui
        } else if (rssi <= -55) {
            descriptionResourceId = R.string.rssi_low2
            rssiResourceId = R.drawable.ic_signal2_ui
        } else if (rssi <= -34) {
            descriptionResourceId = R.string.rssi_high1
            rssiResourceId = R.drawable.ic_signal3_ui
        } else if (rssi > -34) {
            descriptionResourceId = R.string.rssi_high2
            rssiResourceId = R.drawable.ic_signal4_ui
        }

        val rssiImg = deviceListItem.findViewById<ImageView>(R.id.rssiImg)
        rssiImg.tag = "rssiImg"
        rssiImg.setImageResource(rssiResourceId)

        // (TextView) RssiTv
        val rssiTv = deviceListItem.findViewById<TextView>(R.id.rssi)
        rssiTv.tag = "rssi"
        rssiTv.text = resources.getString(descriptionResourceId) + " (RSSI: " + item.rssi.toString() + ")"

        // add view
        findViewById<LinearLayout>(R.id.bleListView).addView(deviceListItem)

        // on click listener
        deviceListItem.setOnTouchListener(View.OnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // base animation
                val alphaAnim = AnimationUtils.loadAnimation(this@ChangeHubActivity, R.anim.alpha_base)
                // ACTION_DOWN falls through to the final return true, which keeps this view
                // receiving the matching ACTION_UP.
                v.startAnimation(alphaAnim)
            } else if (event.action == MotionEvent.ACTION_UP) {
                // On release, the raw screen coordinates are checked against the card's on-screen
                // rectangle, so lifting the finger outside the card cancels the tap.
                val touchX = event.rawX
                val touchY = event.rawY
                val hitRect = Rect()
                v.getGlobalVisibleRect(hitRect)

                if (hitRect.contains(touchX.toInt(), touchY.toInt())) {
                    // FINGER ON THE VIEW
                    if (bleState.value == BLE_CONNECTED) {
                        // A tap while bleState already reports BLE_CONNECTED is ignored and not
                        // consumed.
                        return@OnTouchListener false
                    }
                    // Set from the touch handler on the main thread before connecting, so the
                    // bleState observer sees the connecting state first.
                    bleState.value = BLE_CONNECTING

                    // click BLE Item start connect
                    bleName = item.bleName
                    // The uuid field holds the device's MAC address from the scan result, so it
                    // serves both as the map key and as the connect address.
                    bleAddress = item.uuid

                    // connect BluetoothDevice
                    startConnection(bleAddress)

                    // docs.clearAnimation
                    v.clearAnimation()
                } else {
                    // FINGER OFF THE VIEW
                    v.clearAnimation()

                    return@OnTouchListener false
                }

                // A tap inside the card that starts a connection is consumed.
                return@OnTouchListener true
            } else {
                // Other actions such as ACTION_MOVE and ACTION_CANCEL are not consumed.
                return@OnTouchListener false
            }

            // Reached only after ACTION_DOWN.
            return@OnTouchListener true
        })
    }

    /**
     * Builds an uppercase two-digit hex string for the debug log; Java formatting prints a
     * negative Byte as unsigned, e.g. bytes 0x0A and -1 give "0AFF".
     */
    private fun listViewOutput(address: String, byteArray: ByteArray) {
        var hex = ""
        for (b in byteArray) {
            hex = String.format("%s%02X", hex, b)
        }

        Log.e("BLETest", "address: $address, UTF-8: $hex")
    }
}
