/*
 * Finds the hub by its BLE name, opens a GATT connection whose callbacks go to BLECallbackManager,
 * and turns the text events that manager posts into bleState into UI and command steps through
 * WifiCommandObserver. bleAddress picks both the GATT in bluetoothGattHashMap and the write queue
 * in bleCallbackManager.queueMap, so commands can only be sent once both hold an entry for it.
 * Each stage (scan, connect, Wi-Fi list, Wi-Fi join) runs under its own CountDownTimer; starting a
 * stage cancels that timer before replacing it. onCreate has to initialise bluetoothAdapter and
 * bleCallbackManager before startScanBLE runs, and the location permission check decides whether
 * scanning starts at once or waits for the permission result.
 */
package com.melratix.recipe

import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.melratix.recipe.customListener.OnSingleClickListener
import com.melratix.recipe.manager.BLECallbackManager
import com.melratix.recipe.model.BLEWriteModel
import java.util.concurrent.ConcurrentHashMap

/**
 * Changes the Wi-Fi network of a hub (started from the hub's detail menu, after the backend has put
 * the hub into Wi-Fi change mode): finds the hub by its BLE name, connects, lists the networks the hub
 * sees (CMD010), sends the chosen one with its password (MSG030, MSG031, CMD011) and closes once the
 * hub reports it has joined. WifiCommandObserver reads the hub's answers.
 */
class ChangeWifiActivity : AppCompatActivity() {
    /**
     * Observed with the activity as lifecycle owner, so values reach the observer only while the
     * activity is started, an inactive period delivers just the latest value, and the observer is
     * removed on destroy.
     */
    private val bleState = MutableLiveData<String>()
    lateinit var bleCallbackManager: BLECallbackManager

    /**
     * Each timer is cancelled before it is replaced, and onDestroy cancels all six so that no
     * onFinish toast or finish() fires after teardown.
     */
    var baseTimer: CountDownTimer? = null
    var scanBLETimer: CountDownTimer? = null
    var connectTimer: CountDownTimer? = null
    var startScanWiFiTimer: CountDownTimer? = null
    var scanWiFiTimer: CountDownTimer? = null
    var connectWiFiTimer: CountDownTimer? = null

    lateinit var inputMethodManager: InputMethodManager

    lateinit var progressDialog: ProgressDialog
    lateinit var permissionDialog: PermissionDialog
    lateinit var disconnectedBLEDialog: DisconnectedBLEDialog
    lateinit var wifiPasswordDialog: WiFiPasswordDialog

    /** True from the end of onCreate until onDestroy starts. */
    var onActivity = false
    var registerFinish = false

    var hdx = -1
    var ddx = -1
    /**
     * Compared for equality with each scan result's device name; a missing extra leaves the
     * default.
     */
    var bleName = ""
    /**
     * Set by connection events and used as the key into both bluetoothGattHashMap and
     * bleCallbackManager.queueMap.
     */
    var bleAddress = ""

    lateinit var bluetoothAdapter: BluetoothAdapter
    lateinit var bluetoothLeScanner: BluetoothLeScanner
    /**
     * Keyed by the device address passed to startConnection; onDestroy disconnects every GATT
     * stored here.
     */
    var bluetoothGattHashMap = ConcurrentHashMap<String, BluetoothGatt>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the enter animation applies; finish() plays the reverse
        // pair.
        overridePendingTransition(R.anim.from_right, R.anim.to_left)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_wifi)

        intent.extras?.let {
            hdx = it.getInt("hdx", -1)
            ddx = it.getInt("ddx", -1)
            bleName = it.getString("bleName", "")
        }

        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        findViewById<FrameLayout>(R.id.back_0).setOnClickListener { finish() }
        findViewById<ProgressBar>(R.id.wifiProgress).indeterminateDrawable.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)
        findViewById<LinearLayout>(R.id.wifiRefresh).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                startScanWiFi(bleAddress)
            }
        })

        // A device without Bluetooth finishes here before bleCallbackManager is set, so onActivity
        // stays false and onDestroy skips the BLE teardown through its isInitialized check.
        val adapter: BluetoothAdapter? = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (adapter == null) {
            Toast.makeText(this, getString(R.string.toast_inoperative_bluetooth), Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        bluetoothAdapter = adapter
        bleCallbackManager = BLECallbackManager(bleState)
        // Registered before any scan starts, so the first connection event already has an
        // observer.
        bleState.observe(this, WifiCommandObserver(this))

        onActivity = true

        // When permission is missing, a dialog is shown instead and scanning starts later from
        // onRequestPermissionsResult.
        if (permissionCheck()) {
            startScanBLE()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 777 counts, and only when both location permissions are granted by
        // now.
        if (requestCode == 777 && permissionCheck()) {
            Toast.makeText(this, getString(R.string.toast_allowed_permission), Toast.LENGTH_SHORT).show()
            startScanBLE()
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    override fun onDestroy() {
        // Cleared first: dismissAllDialog below dismisses DisconnectedBLEDialog, whose dismiss()
        // would otherwise call startScanBLE during teardown, and the delayed retry in startScanBLE
        // checks this flag too.
        onActivity = false
        baseTimer?.cancel()
        scanBLETimer?.cancel()
        connectTimer?.cancel()
        startScanWiFiTimer?.cancel()
        scanWiFiTimer?.cancel()
        connectWiFiTimer?.cancel()
        dismissAllDialog()
        if (::bluetoothAdapter.isInitialized) {
            stopScanBLE()
            for (gatt in bluetoothGattHashMap.values) gatt.disconnect()
        }
        super.onDestroy()
    }

    private fun permissionCheck(): Boolean {
        // Both fine and coarse location are required; either one missing shows the dialog.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        // Created once and reused; the isShowing check keeps repeated calls from showing it twice.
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

    /** Looks for the hub by its BLE name for 9 s; Bluetooth that is off is switched on first. */
    fun startScanBLE() {
        if (!bluetoothAdapter.isEnabled) {
            // enable() does not wait, so the scan is retried every 1000 ms until the adapter
            // reports enabled, and stops once the activity is finishing or destroyed.
            bluetoothAdapter.enable()
            Handler(Looper.getMainLooper()).postDelayed({ if (onActivity && !isFinishing) startScanBLE() }, 1000)
            return
        }
        bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner
        showInfinityProgress()
        // With no filters every device is reported, and name matching happens in scanCallback; a
        // report delay of 0 delivers each result at once.
        bluetoothLeScanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build(), scanCallback)
        scanBLETimer?.cancel()
        scanBLETimer = object : CountDownTimer(9000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                // The hub was not found: nothing to change.
                stopScanBLE()
                dismissInfinityProgress()
                Toast.makeText(this@ChangeWifiActivity, getString(R.string.toast_change_wifi_not_found), Toast.LENGTH_SHORT).show()
                finish()
            }
        }.start()
    }

    fun stopScanBLE() {
        scanBLETimer?.cancel()
        if (::bluetoothLeScanner.isInitialized) {
            bluetoothLeScanner.stopScan(scanCallback)
        }
    }

    private val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // A device with no name gives null, which never equals bleName.
            if (result.device.name == bleName) {
                // Stopping first cancels the 9 s timer so its not-found finish() cannot fire, and
                // it keeps later results for the same hub from opening a second connection.
                stopScanBLE()
                startConnection(result.device.address)
            }
        }
    }

    fun startConnection(address: String) {
        val device = bluetoothAdapter.getRemoteDevice(address)
        // Only a disconnected device gets a new connection and timer; connecting or connected
        // states leave things as they are.
        val state = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).getConnectionState(device, BluetoothProfile.GATT)
        if (state == BluetoothProfile.STATE_DISCONNECTED) {
            connectTimer?.cancel()
            connectTimer = object : CountDownTimer(20000, 1000) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    dismissInfinityProgress()
                    Toast.makeText(this@ChangeWifiActivity, getString(R.string.dialog_title_disconnected_ble), Toast.LENGTH_SHORT).show()
                }
            }.start()
            // autoConnect false makes one direct attempt; a GATT already stored under this address
            // is overwritten.
            bluetoothGattHashMap[address] = device.connectGatt(this, false, bleCallbackManager)
        }
    }

    /** Asks the hub for the networks it sees (CMD010); its answers fill the list. */
    fun startScanWiFi(address: String) {
        startScanWiFiTimer?.cancel()
        // If no list arrives within 20 s, every dialog is closed, the progress dialog included.
        startScanWiFiTimer = object : CountDownTimer(20000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                dismissAllDialog()
                Toast.makeText(this@ChangeWifiActivity, getString(R.string.dialog_title_disconnected_ble), Toast.LENGTH_SHORT).show()
            }
        }.start()
        showInfinityProgress()
        // Cleared before the request so entries from an earlier scan do not mix with the new ones.
        findViewById<LinearLayout>(R.id.wifiListView).removeAllViews()
        // With no queue for the address nothing is sent, although the timer and progress dialog
        // still run; with a queue but no stored GATT, the !! throws.
        bleCallbackManager.queueMap[address]?.offer(BLEWriteModel(bluetoothGattHashMap[address]!!, "CMD010"))
    }

    fun showInfinityProgress() {
        // Wrapped in runOnUiThread so BLE callback code can call it; the dialog is built on first
        // use.
        runOnUiThread {
            if (!::progressDialog.isInitialized) {
                progressDialog = ProgressDialog(this)
            }
            if (!isFinishing && !progressDialog.isShowing) {
                progressDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                progressDialog.ownerActivity = this
                progressDialog.setCancelable(false)
                progressDialog.show()
            }
        }
    }

    fun dismissInfinityProgress() {
        runOnUiThread {
            // isInitialized is checked first because reading an unset lateinit throws.
            if (!isFinishing && ::progressDialog.isInitialized && progressDialog.isShowing) {
                progressDialog.dismiss()
            }
        }
    }

    fun dismissAllDialog() {
        dismissInfinityProgress()
        // Each dialog is checked for initialisation before isShowing, since any of them may never
        // have been created.
        runOnUiThread {
            if (::permissionDialog.isInitialized && permissionDialog.isShowing) permissionDialog.dismiss()
            if (::disconnectedBLEDialog.isInitialized && disconnectedBLEDialog.isShowing) disconnectedBLEDialog.dismiss()
            if (::wifiPasswordDialog.isInitialized && wifiPasswordDialog.isShowing) wifiPasswordDialog.dismiss()
        }
    }

    inner class ProgressDialog internal constructor(context: Context) : Dialog(context) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)
            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    inner class PermissionDialog internal constructor(context: Context) : Dialog(context) {
        /**
         * Self and outer references let the listener classes, which receive this dialog, reach
         * both the dialog and the activity.
         */
        val permissionDialog = this
        val activity = this@ChangeWifiActivity
        /** Set when the user agrees to be asked for the permission. */
        var requestPermissions = false

        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_permission)
            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            findViewById<FrameLayout>(R.id.goSettings).setOnClickListener(PermissionDialogNecessaryGpsListener(this))
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(PermissionDialogRequestListener(this))
        }
    }

    /** Shown when the hub's connection drops; closing it looks for the hub again. */
    inner class DisconnectedBLEDialog internal constructor(context: Context) : Dialog(context) {
        val disconnectedBLEDialog = this
        val activity = this@ChangeWifiActivity

        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_disconnected_ble)
            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(DisconnectedBLEDialogDismissListener(this))
        }

        override fun dismiss() {
            super.dismiss()
            // Any dismissal restarts the hub search while the activity is live, including one made
            // by dismissAllDialog.
            if (onActivity && !isFinishing) startScanBLE()
        }
    }

    inner class WiFiPasswordDialog internal constructor(context: Context, name: String, lowSignal: Boolean) : Dialog(context) {
        val wifiPasswordDialog = this
        val activity = this@ChangeWifiActivity

        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_wifi_password)
            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            findViewById<TextView>(R.id.title).text = String.format(getString(R.string.dialog_title_wifi_password), name)
            findViewById<EditText>(R.id.passwordEdit).addTextChangedListener(WiFiPasswordTextWatcher(this))
            // The low-signal warning stays hidden unless the caller passes true.
            if (lowSignal) {
                findViewById<TextView>(R.id.lowSignalText).visibility = View.VISIBLE
            }
            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(WiFiPasswordCancelListener(this))
            // OK starts disabled because the password field opens empty.
            findViewById<FrameLayout>(R.id.ok).isEnabled = false
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(WiFiPasswordConfirmListener(this, name))
        }

        override fun show() {
            super.show()
            findViewById<EditText>(R.id.passwordEdit).requestFocus()
            // Posted so the runnable runs after show() returns and the field is attached to the
            // shown window.
            findViewById<EditText>(R.id.passwordEdit).post(WiFiPasswordShowRunnable(this))
        }

        override fun dismiss() {
            // The keyboard is hidden before super.dismiss() while the field still has a window
            // token, and the text is cleared so the reused dialog opens empty.
            inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.passwordEdit).windowToken, 0)
            findViewById<EditText>(R.id.passwordEdit).setText("")
            super.dismiss()
        }
    }
}
