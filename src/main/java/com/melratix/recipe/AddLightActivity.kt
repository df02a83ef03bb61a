/*
 * Runs a multi-page ViewFlipper flow for adding a device: an optional Zigbee search for the
 * "lights" type, a Bluetooth LE scan and GATT connection, a Wi-Fi list fetched from the connected
 * device, and a naming page whose input is validated before registration. Bluetooth on/off changes
 * arrive through a broadcast receiver. BLECallbackManager serves as the GATT callback and is built
 * around the bleState LiveData that AddLightObserver watches. Outgoing commands are queued per
 * device address in bleCallbackManager.queueMap, each paired with the GATT stored in
 * bluetoothGattHashMap. Each waiting step arms a CountDownTimer kept in a field, so a later step,
 * a back action or onPause can cancel it, and onCreate must run before the scan and connection
 * methods because it sets up the adapter, scanner, callback manager and receiver they use.
 */
package com.melratix.recipe

import android.Manifest
import android.animation.LayoutTransition
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile.GATT
import android.bluetooth.BluetoothProfile.STATE_CONNECTED
import android.bluetooth.BluetoothProfile.STATE_DISCONNECTED
import android.bluetooth.le.BluetoothLeScanner
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.Toast.LENGTH_LONG
import android.widget.Toast.LENGTH_SHORT
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customListener.OnSingleClickListener
import com.melratix.recipe.manager.BLECallbackManager
import com.melratix.recipe.model.BLEScannedModel
import com.melratix.recipe.model.BLEWriteModel
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

class AddLightActivity : AppCompatActivity() {

    /**
     * Set in onCreate; the layout listener, the background click and WiFiPasswordDialog.dismiss
     * use it to hide the keyboard from the name or password field.
     */
    lateinit var inputMethodManager: InputMethodManager

    /**
     * Step timers are kept in fields so a restart can cancel the previous run before arming a new
     * one. onPause cancels the connect, Wi-Fi and node timers, while onDestroy cancels only
     * baseTimer.
     */
    var startScanWiFiTimer: CountDownTimer? = null
    var scanWiFiTimer: CountDownTimer? = null
    var connectWiFiTimer: CountDownTimer? = null
    var registerTimer: CountDownTimer? = null
    var startNodeTimer: CountDownTimer? = null
    var registerFinishTimer: CountDownTimer? = null
    var connectTimer: CountDownTimer? = null
    var baseTimer: CountDownTimer? = null
    /**
     * Armed for 6 seconds by onResume and by DisconnectedBLEDialog.dismiss to hide the progress
     * dialog; the start button and onPause cancel it.
     */
    var resumeTimer: CountDownTimer? = null
    var stopBLETimer: CountDownTimer? = null

    /**
     * Read from the "type" extra; the start button acts only on "hub" and "lights", so any other
     * value makes it do nothing.
     */
    lateinit var lightType: String
    /**
     * True from the end of onCreate until onDestroy; the one-second Bluetooth retry loops in
     * startScanBLE and startScanWiFi stop once it is false.
     */
    var onActivity = false
    /**
     * Set by the findByList button; back_4 then returns to the BLE list instead of the Wi-Fi list,
     * and onPause stops the Zigbee search only while it is set.
     */
    var bleNode = false
    /**
     * Set when next leaves the Zigbee results for the naming page; back_4 clears it and returns to
     * page_1_1.
     */
    var zigbee = false

    private lateinit var bluetoothManager: BluetoothManager
    lateinit var bluetoothAdapter: BluetoothAdapter
    /**
     * Mirrors whether the adapter is on: set in onCreate when already enabled and afterwards only
     * by the state receiver. Both scan starters wait while it is false.
     */
    private var bluetoothState = false

    /**
     * Left uninitialized when the adapter reports no scanner at creation; the receiver fills it in
     * on STATE_ON, and stopScanBLE checks isInitialized before using it.
     */
    lateinit var bluetoothLeScanner: BluetoothLeScanner
    /**
     * Nine-second limit on one BLE scan; it also drives the scan progress bar.
     */
    private var scanBLETimer: CountDownTimer? = null

    lateinit var progressDialog: ProgressDialog
    lateinit var permissionDialog: PermissionDialog
    lateinit var disconnectedBLEDialog: DisconnectedBLEDialog
    lateinit var wifiPasswordDialog: WiFiPasswordDialog

    lateinit var bleCallbackManager: BLECallbackManager
    /**
     * Handed to BLECallbackManager and observed by AddLightObserver, linking the GATT callback to
     * work done on the main thread.
     */
    private val bleState = MutableLiveData<String>()

    /**
     * Emptied at the start of every BLE scan, together with the visible list, so each scan shows
     * only its own results.
     */
    val bleScannedMap: MutableMap<String, BLEScannedModel> = mutableMapOf()

    /**
     * Defaults to 1 when the extra is missing.
     */
    private var hdx = 1
    var hubId = ""
    /**
     * Both default to -1 when the extras are missing.
     */
    var productId = -1
    var gatewayId = -1
    var friendlyName = ""

    var bleName = ""

    /**
     * An empty string means no device is selected; startDisconnection resets it, and onPause uses
     * the empty case to drop every connection.
     */
    var bleAddress = ""
    /**
     * Reset to empty each time a Zigbee search starts.
     */
    var zigbeeData = ""

    /**
     * One GATT per device address. A concurrent map can be read and written from threads other
     * than the main one; startConnection closes any entry it replaces, and onDestroy closes all of
     * them.
     */
    var bluetoothGattHashMap: ConcurrentHashMap<String, BluetoothGatt> = ConcurrentHashMap()

    /**
     * Keeps Bluetooth on while the activity is registered. STATE_ON refreshes the scanner and
     * reruns the permission check, while STATE_OFF immediately asks the adapter to turn on again.
     * Transitional states and the ERROR default fall through untouched.
     */
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_ON -> {
                        bluetoothState = true
                        // onCreate may have skipped this assignment because the adapter was off,
                        // so the scanner is fetched again once the radio is on.
                        bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner
                        permissionCheck()
                    }
                    BluetoothAdapter.STATE_OFF -> {
                        bluetoothState = false
                        bluetoothAdapter.enable()
                    }
                }
            }
        }
    }

    /**
     * A single callback instance is kept because stopScan must be given the same callback that
     * startScan registered.
     */
    private val scanCallback = BleScanCallback(this@AddLightActivity)

    /**
     * Starts a GATT connection only when the device is reported disconnected. A 20-second timer
     * then hides the progress dialog, shows a toast and restarts the BLE scan if the link has not
     * come up. A call made once the link is up only cancels that timer; connecting and
     * disconnecting states do nothing.
     */
    fun startConnection(address: String) {
        val bluetoothDevice = bluetoothAdapter.getRemoteDevice(address)
        val connectionState = bluetoothManager.getConnectionState(bluetoothDevice, GATT)
        when (connectionState) {
            STATE_DISCONNECTED -> {
                connectTimer?.cancel()
                connectTimer =
                    object : CountDownTimer(1000 * 20L, 1000) {
                        override fun onTick(millisUntilFinished: Long) {}
                        override fun onFinish() {
                            dismissInfinityProgress()
                            Toast.makeText(
                                this@AddLightActivity,
                                getString(R.string.dialog_title_disconnected_ble),
                                LENGTH_SHORT
                            ).show()
                            startScanBLE()

                        }
                    }.start()
                // The returned GATT is stored under the device address, closing any earlier
                // entry for it. A null result leaves the map unchanged.
                bluetoothDevice?.connectGatt(
                    this@AddLightActivity,
                    false,
                    bleCallbackManager
                )?.let { bluetoothGattHashMap.put(address, it)?.close() }
            }
            STATE_CONNECTED -> {
                connectTimer?.cancel()
            }
        }
    }

    /**
     * Calls disconnect on every stored GATT but leaves the entries in the map; they are closed
     * only when startConnection replaces one or onDestroy runs. map is used only for its side
     * effect.
     */
    fun startDisconnection() {
        bluetoothGattHashMap.map {
            it.value.disconnect()
        }
        bleAddress = ""
    }

    /**
     * Resets the list and the progress bar, then starts an unfiltered low-latency scan whose
     * results are delivered one by one (report delay 0). The 9-second timer then fills the bar
     * every 100 ms. Example: with 4500 ms left, progress is (9000 - 4500) / 90 = 50, so the bar
     * goes from 0 to 100 over the scan. On finish the bar is set to 100 and the scan is stopped.
     */
    fun startScanBLE() {
        if (bluetoothState) {
            bleScannedMap.clear()
            findViewById<LinearLayout>(R.id.bleListView).removeAllViews()
            // The animated setProgress(int, boolean) overload exists only from API 24, so older
            // versions set the value directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                findViewById<ProgressBar>(R.id.bleProgress).setProgress(0, false)
            else
                findViewById<ProgressBar>(R.id.bleProgress).progress = 0
            findViewById<ProgressBar>(R.id.bleProgress).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.bleRefresh).visibility = View.GONE

            bluetoothLeScanner.startScan(
                null,
                android.bluetooth.le.ScanSettings.Builder()
                    .setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .build(), scanCallback
            )

            // Cancelling first keeps a timer from an earlier scan from stopping a refreshed scan
            // early.
            scanBLETimer?.cancel()
            scanBLETimer = object : CountDownTimer(1000 * 9L, 100L) {
                override fun onTick(millisUntilFinished: Long) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        findViewById<ProgressBar>(R.id.bleProgress)
                            .setProgress((9000 - millisUntilFinished.toInt()) / 90, true)
                    } else
                        findViewById<ProgressBar>(R.id.bleProgress).progress = (9000 - millisUntilFinished.toInt()) / 90
                }

                override fun onFinish() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        findViewById<ProgressBar>(R.id.bleProgress).setProgress(100 , true)
                    else
                        findViewById<ProgressBar>(R.id.bleProgress).progress = 100
                    stopScanBLE()
                }
            }.start()
        } else {
            // While Bluetooth is off, this re-posts itself every second until bluetoothState
            // becomes true or the activity is destroyed.
            bluetoothAdapter.enable()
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
     * Can be called before any scan has run: it only calls stopScan when the scanner field was
     * initialized, and it always swaps the progress bar for the refresh button.
     */
    fun stopScanBLE() {
        scanBLETimer?.cancel()
        findViewById<ProgressBar>(R.id.bleProgress).visibility = View.GONE
        findViewById<LinearLayout>(R.id.bleRefresh).visibility = View.VISIBLE
        if (::bluetoothLeScanner.isInitialized)
            bluetoothLeScanner.stopScan(scanCallback)
    }

    /**
     * Asks the connected device for its Wi-Fi list by queueing a CMD010 write on that address's
     * queue, after stopping the BLE scan and clearing the old list. If no queue exists for the
     * address, nothing is sent, but the 20-second timeout still runs. When Bluetooth is off, it
     * retries every second, like startScanBLE.
     */
    fun startScanWiFi(address: String) {
        if (bluetoothState) {
            startScanWiFiTimer?.cancel()
            startScanWiFiTimer = object : CountDownTimer(1000 * 20L, 1000) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    // The timeout takes effect only while child 3 is still shown; if the user has
                    // moved to another page, it expires silently.
                    if (findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild == 3) {
                        dismissAllDialog()
                        Toast.makeText(
                            this@AddLightActivity,
                            getString(R.string.dialog_title_disconnected_ble),
                            LENGTH_SHORT
                        ).show()
                    }
                }
            }.start()

            showInfinityProgress()
            stopScanBLE()
            findViewById<LinearLayout>(R.id.wifiListView).removeAllViews()

            bleCallbackManager
                .queueMap[address]
                ?.offer(BLEWriteModel(bluetoothGattHashMap[address]!!, "CMD010"))

        } else {
            bluetoothAdapter.enable()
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
     * Starts a new Zigbee search: clears zigbeeData, disables next (white text is the disabled
     * look), hides the retry link and shows the progress dialog before handing
     * StartScanZigbeeAction to RecipeApplication.refreshToken.
     */
    private fun startScanZigbee() {
        zigbeeData = ""
        findViewById<Button>(R.id.next).setTextColor(
            ContextCompat.getColor(
                this@AddLightActivity,
                R.color.white
            )
        )
        findViewById<Button>(R.id.next).isEnabled = false
        findViewById<LinearLayout>(R.id.findZigbee).visibility = View.GONE

        showInfinityProgress()
        RecipeApplication.refreshToken(StartScanZigbeeAction(this@AddLightActivity))
    }

    /**
     * The flag is passed to StopZigbeeCallback. back_1 and the first onPause branch pass true;
     * findByList and the second onPause branch pass false.
     */
    fun stopZigbee(dismissProgress: Boolean) {
        RecipeApplication.refreshToken(StopZigbeeCallback(this@AddLightActivity, dismissProgress))
    }

    // Shows the permission dialog while the location permissions are missing
    private fun permissionCheck(): Boolean {
        // Both fine and coarse location must be granted. Otherwise the dialog is created once,
        // reused, and shown only if it is not already up, so repeated checks never stack dialogs.
        // The method only shows the dialog; it does not request the permissions.
        if (ContextCompat.checkSelfPermission(
                this@AddLightActivity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            &&
            ContextCompat.checkSelfPermission(
                this@AddLightActivity,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return true
        } else {
            if (!::permissionDialog.isInitialized)
                permissionDialog = PermissionDialog(this@AddLightActivity)

            if (!permissionDialog.isShowing) {
                permissionDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                permissionDialog.setOwnerActivity(this@AddLightActivity)
                permissionDialog.show()
            }
        }
        return false
    }

    /**
     * Hands a DeleteHub action to RecipeApplication.refreshToken.
     */
    fun deleteHub() {
        RecipeApplication.refreshToken(DeleteHub(this@AddLightActivity))
    }

    /**
     * Posted through runOnUiThread so timers and BLE callbacks can call it. The dialog is created
     * lazily, made non-cancelable so the back key cannot close it, and skipped when the activity
     * is finishing or the dialog is already showing.
     */
    fun showInfinityProgress() {
        runOnUiThread {
            if (!::progressDialog.isInitialized)
                progressDialog = ProgressDialog(this@AddLightActivity)

            if (!isFinishing && !progressDialog.isShowing) {
                progressDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                progressDialog.setOwnerActivity(this@AddLightActivity)
                progressDialog.setCancelable(false)
                progressDialog.show()
            }
        }
    }

    /**
     * Does nothing before the dialog is first created or while the activity is finishing.
     */
    fun dismissInfinityProgress() {
        runOnUiThread {
            if (!isFinishing && ::progressDialog.isInitialized) {
                if (progressDialog.isShowing) progressDialog.dismiss()
            }
        }
    }

    /**
     * Closes the progress dialog and each of the three dialogs that has been created. Dismissing
     * DisconnectedBLEDialog while past child 2 runs its own dismiss, which rewinds to child 2 and
     * shows the progress dialog again, so progress can be visible after this returns.
     */
    fun dismissAllDialog() {
        dismissInfinityProgress()
        runOnUiThread {
            if(!isFinishing && ::permissionDialog.isInitialized){
                if(permissionDialog.isShowing) permissionDialog.dismiss()
            }

            if(!isFinishing && ::disconnectedBLEDialog.isInitialized){
                if(disconnectedBLEDialog.isShowing) disconnectedBLEDialog.dismiss()
            }

            if(!isFinishing && ::wifiPasswordDialog.isInitialized){
                if(wifiPasswordDialog.isShowing) wifiPasswordDialog.dismiss()
            }
        }
    }

    /**
     * The progress dialog that onPause may have left showing is hidden 6 seconds after the
     * activity returns, unless the start button cancels the timer first.
     */
    override fun onResume() {
        super.onResume()

        resumeTimer = object : CountDownTimer(1000 * 6, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                dismissInfinityProgress()
            }
        }.start()
    }

    /**
     * Rewinds the flow to child 0 when the activity leaves the foreground. With next enabled on
     * children 1 to 4, only the Zigbee search is stopped. Otherwise, on children 2 to 4, the BLE
     * work is torn down: timers are cancelled, the device is released, and the Wi-Fi and scan UI
     * are reset. Child 1 with next disabled, child 0 and child 5 are left as they are.
     */
    override fun onPause() {
        super.onPause()
        if (findViewById<Button>(R.id.next).isEnabled && findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild in 1..4) {

            dismissAllDialog()
            findViewById<Button>(R.id.next).setTextColor(
                ContextCompat.getColor(
                    this@AddLightActivity,
                    R.color.white
                )
            )
            findViewById<Button>(R.id.next).isEnabled = false
            stopZigbee(true)
            showInfinityProgress()

            // Reverse animations are set only for the jump back, then the forward pair is
            // restored, so later forward moves slide the usual way; every back move in this class
            // uses the same pattern.
            findViewById<ViewFlipper>(R.id.viewFlipper)
                .inAnimation = AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.from_left)
            findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation =
                AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.to_right)

            findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild = 0

            findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation =
                AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.from_right)
            findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation =
                AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.to_left)

            resumeTimer?.cancel()

        } else if (findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild in 2..4) {

            if (bleNode) stopZigbee(false)
            bleNode = false

            resumeTimer?.cancel()
            connectTimer?.cancel()
            startScanWiFiTimer?.cancel()
            scanWiFiTimer?.cancel()
            connectWiFiTimer?.cancel()
            startNodeTimer?.cancel()

            // Without a device every connection is dropped; otherwise the device is told to stop unless registration finished
            if (bleAddress == "")
                startDisconnection().also { bleCallbackManager.queueMap.clear() }
            else if (findViewById<ProgressBar>(R.id.registerProgress) == null || findViewById<ProgressBar>(R.id.registerProgress).progress != 100) {
                bleCallbackManager.queueMap[bleAddress]?.offer(BLEWriteModel(bluetoothGattHashMap[bleAddress]!!,"CMD019"))
            }

            dismissAllDialog()
            findViewById<ProgressBar>(R.id.wifiProgress).visibility = View.GONE
            findViewById<LinearLayout>(R.id.wifiRefresh).visibility = View.GONE
            stopScanBLE()

            findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation =
                AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.from_left)
            findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation =
                AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.to_right)

            findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild = 0

            findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation =
                AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.from_right)
            findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation =
                AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.to_left)
            // Left showing on purpose; the timer armed in onResume hides it 6 seconds after the
            // user returns.
            showInfinityProgress()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the entry slide-in animation applies to this launch.
        overridePendingTransition(R.anim.from_right, R.anim.to_left)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_light)

        intent.extras?.let {
            // A missing "type" becomes the text "null", because toString on a null String? returns
            // "null"; hubId below behaves the same way.
            lightType = it.getString("type").toString()
            hdx = it.getInt("hdx", 1)
            hubId = (it.getString("hubId") as String?).toString()
            productId = it.getInt("productId", -1)
            gatewayId = it.getInt("gatewayId", -1)
        }

        inputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Registered before the adapter check; onDestroy unregisters it, which also covers the
        // finish() path taken when there is no adapter.
        registerReceiver(
            bluetoothStateReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )

        bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter: BluetoothAdapter? = bluetoothManager.adapter
        // Devices without Bluetooth get a toast and finish(). The rest of onCreate still runs, but
        // bluetoothAdapter and bleCallbackManager are set only in the else branch.
        if (adapter == null) {
            Toast.makeText(this, getString(R.string.toast_inoperative_bluetooth), LENGTH_SHORT)
                .show()
            finish()
        } else {
            bluetoothAdapter = adapter
            if (bluetoothAdapter.bluetoothLeScanner != null) bluetoothLeScanner =
                bluetoothAdapter.bluetoothLeScanner
            // Turning the adapter on is asynchronous, so bluetoothState stays false until the
            // receiver reports STATE_ON.
            if (!bluetoothAdapter.isEnabled) bluetoothAdapter.enable() else bluetoothState = true

            bleCallbackManager = BLECallbackManager(bleState)
            // Bound to this activity's lifecycle, so updates reach the observer only while the
            // activity is started, and the observer is removed on destroy.
            bleState.observe(this, AddLightObserver(this@AddLightActivity))
        }

        // Hides the keyboard unless the name field is focused and the layout did not grow
        findViewById<FrameLayout>(R.id.activityAddLight).addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (!findViewById<EditText>(R.id.nameEdit).hasFocus() || bottom > oldBottom) {
                if (findViewById<EditText>(R.id.nameEdit).hasFocus())
                    findViewById<EditText>(R.id.nameEdit).clearFocus()
                inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.nameEdit).windowToken, 0)
            }
        }

        findViewById<FrameLayout>(R.id.activityAddLight).setOnClickListener {
            inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.nameEdit).windowToken, 0)
        }

        findViewById<FrameLayout>(R.id.back_0).setOnClickListener {
            finish()
        }

        // Cancels the resume timer so it cannot close a progress dialog that a later step shows.
        // For "hub", it goes straight to the BLE page once permissions and GPS are on. For
        // "lights", the first press moves from page_1 to the Zigbee search, and a press made on
        // page_1_1 continues to the BLE page. Without GPS it shows a toast and opens the location
        // settings; without permissions it stays put behind the dialog.
        findViewById<Button>(R.id.start).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                resumeTimer?.cancel()
                val providerEnabled: Boolean =
                    (getSystemService(Context.LOCATION_SERVICE) as LocationManager).isProviderEnabled(
                        LocationManager.GPS_PROVIDER
                    )

                when (lightType) {
                    "hub" -> {
                        if (permissionCheck()) {
                            if (providerEnabled) {
                                findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild =
                                    findViewById<ViewFlipper>(R.id.viewFlipper)
                                        .indexOfChild(findViewById(R.id.page_2))
                                startScanBLE()
                            } else {
                                Toast.makeText(
                                    this@AddLightActivity, getString(R.string.toast_necessary_gps),
                                    LENGTH_LONG
                                ).show()
                                startActivityForResult(
                                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                    999
                                )
                            }
                        }
                    }
                    "lights" -> {
                        if (findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild ==
                            findViewById<ViewFlipper>(R.id.viewFlipper)
                                .indexOfChild(findViewById(R.id.page_1))
                        ) {
                            findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild =
                                findViewById<ViewFlipper>(R.id.viewFlipper)
                                    .indexOfChild(findViewById(R.id.page_1_1))
                            startScanZigbee()
                        } else if (findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild ==
                            findViewById<ViewFlipper>(R.id.viewFlipper)
                                .indexOfChild(findViewById(R.id.page_1_1))
                        ) {
                            if (permissionCheck()) {
                                if (providerEnabled) {
                                    findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild =
                                        findViewById<ViewFlipper>(R.id.viewFlipper)
                                            .indexOfChild(findViewById(R.id.page_2))
                                    startScanBLE()
                                } else {
                                    Toast.makeText(
                                        this@AddLightActivity,
                                        getString(R.string.toast_necessary_gps),
                                        LENGTH_LONG
                                    ).show()
                                    startActivityForResult(
                                        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                        999
                                    )
                                }
                            }
                        }
                    }
                }
            }
        })

        // Leaves the Zigbee page: disables next, stops the search while dismissing its progress,
        // and slides back to page_1.
        findViewById<FrameLayout>(R.id.back_1).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                findViewById<Button>(R.id.next).setTextColor(
                    ContextCompat.getColor(
                        this@AddLightActivity,
                        R.color.white
                    )
                )
                findViewById<Button>(R.id.next).isEnabled = false
                stopZigbee(true)

                findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation =
                    AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.from_left)
                findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation =
                    AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.to_right)

                findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild =
                    findViewById<ViewFlipper>(R.id.viewFlipper)
                        .indexOfChild(findViewById(R.id.page_1))

                findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation =
                    AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.from_right)
                findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation =
                    AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.to_left)
            }
        })

        findViewById<LinearLayout>(R.id.findZigbee).setOnClickListener(object :
            OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                startScanZigbee()
            }
        })

        // Marks the Zigbee path for back_4 and clears the name field; the cleared text runs the
        // watcher, which disables register.
        findViewById<Button>(R.id.next).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                zigbee = true
                findViewById<EditText>(R.id.nameEdit).setText("")
                findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild =
                    findViewById<ViewFlipper>(R.id.viewFlipper)
                        .indexOfChild(findViewById(R.id.page_4))
            }
        })

        // Switches from the Zigbee search to a BLE scan: stops the search without dismissing
        // progress, marks bleNode, and replays the start button, whose lights branch continues to
        // the BLE page when page_1_1 is shown.
        findViewById<Button>(R.id.findByList).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                findViewById<Button>(R.id.next).setTextColor(
                    ContextCompat.getColor(
                        this@AddLightActivity,
                        R.color.white
                    )
                )
                findViewById<Button>(R.id.next).isEnabled = false
                stopZigbee(false)
                bleNode = true
                findViewById<Button>(R.id.start).callOnClick()
            }
        })

        // CancelClickListener receives the activity and handles leaving the BLE list.
        findViewById<FrameLayout>(R.id.back_2).setOnClickListener(CancelClickListener(this@AddLightActivity))
        // Animates size changes of the list container over 100 ms as scan rows are added or
        // removed.
        findViewById<LinearLayout>(R.id.bleListViewCon)
            .apply {
                layoutTransition = LayoutTransition().apply {
                    enableTransitionType(LayoutTransition.CHANGING)
                    setDuration(100)
                }
            }
        // SRC_IN tints the spinner with colorPrimary while keeping its shape.
        findViewById<ProgressBar>(R.id.bleProgress)
            .indeterminateDrawable
            .colorFilter = PorterDuffColorFilter(
            ContextCompat.getColor(this@AddLightActivity, R.color.colorPrimary),
            PorterDuff.Mode.SRC_IN
        )

        // Rescans only when the location permissions are granted; otherwise the permission dialog
        // is shown instead.
        findViewById<LinearLayout>(R.id.bleRefresh)
            .setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    if (permissionCheck()) startScanBLE()
                }
            })

        // Leaves the Wi-Fi list: stops the Wi-Fi timer and the BLE scan, sends CMD019 to the
        // current device through its queue, and slides back to the BLE list with the progress
        // dialog showing.
        findViewById<FrameLayout>(R.id.back_3).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                scanWiFiTimer?.cancel()
                findViewById<ProgressBar>(R.id.wifiProgress).visibility = View.GONE
                findViewById<LinearLayout>(R.id.wifiRefresh).visibility = View.GONE
                stopScanBLE()
                showInfinityProgress()

                bleCallbackManager.queueMap[bleAddress]?.offer(BLEWriteModel(bluetoothGattHashMap[bleAddress]!!,"CMD019"))

                findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation =
                    AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.from_left)
                findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation =
                    AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.to_right)

                findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild =
                    findViewById<ViewFlipper>(R.id.viewFlipper)
                        .indexOfChild(findViewById(R.id.page_2))

                findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation =
                    AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.from_right)
                findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation =
                    AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.to_left)
            }
        })

        findViewById<LinearLayout>(R.id.wifiListViewCon).apply {
            layoutTransition = LayoutTransition().apply {
                enableTransitionType(LayoutTransition.CHANGING)
                setDuration(100)
            }
        }
        findViewById<ProgressBar>(R.id.wifiProgress).indeterminateDrawable.colorFilter =
            PorterDuffColorFilter(
                ContextCompat.getColor(this@AddLightActivity, R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN
            )

        // Repeats the Wi-Fi request for the current device, again behind the permission check.
        findViewById<LinearLayout>(R.id.wifiRefresh)
            .setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    if (permissionCheck()) startScanWiFi(bleAddress)
                }
            })
        // Leaves the naming page by path. The Zigbee path returns to page_1_1. The BLE-node path
        // sends CMD019 and returns to the BLE list. Any other path returns to the Wi-Fi page and
        // requests the list again.
        findViewById<FrameLayout>(R.id.back_4).setOnClickListener(object :
            OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation =
                    AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.from_left)
                findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation =
                    AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.to_right)

                if (zigbee) {
                    zigbee = false
                    findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild =
                        findViewById<ViewFlipper>(R.id.viewFlipper)
                            .indexOfChild(findViewById(R.id.page_1_1))
                } else if (bleNode) {
                    stopScanBLE()
                    showInfinityProgress()
                    bleCallbackManager.queueMap[bleAddress]?.offer(BLEWriteModel(bluetoothGattHashMap[bleAddress]!!,"CMD019"))
                    findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild =
                        findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(findViewById(R.id.page_2))
                } else {
                    findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild =
                        findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(findViewById(R.id.page_3))
                    startScanWiFi(bleAddress)
                }

                findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation =
                    AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.from_right)
                findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation =
                    AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.to_left)
            }
        })

        findViewById<LinearLayout>(R.id.page_4).apply {
            layoutTransition = LayoutTransition().apply {
                enableTransitionType(LayoutTransition.CHANGING)
                setDuration(100)
            }
        }
        // SaveNameListener receives the activity and handles the name entered on page_4.
        findViewById<Button>(R.id.register).setOnClickListener(SaveNameListener(this@AddLightActivity))

        // Matches any character other than an ASCII letter, a digit, a Hangul syllable in the 가–힣
        // range or whitespace, so find() is true as soon as one disallowed character appears.
        val namePattern = Pattern.compile("[^A-Za-z0-9가-힣\\s]")
        findViewById<EditText>(R.id.nameEdit)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                // Sorts the name into one of three states. With a disallowed character or a
                // leading or trailing space, for example "Lamp!" or " Lamp", it shows the error
                // background and message and disables register. A non-empty valid name such as
                // "Lamp 1" enables register. An empty field disables register without an error.
                // The counter shows the current length over 10, but nothing here limits the
                // length.
                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    if (findViewById<EditText>(R.id.nameEdit).text.isNotEmpty() &&
                        (
                                (namePattern
                                    .matcher(findViewById<EditText>(R.id.nameEdit).text.toString())
                                    .find()) ||
                                (findViewById<EditText>(R.id.nameEdit).text.toString().first() == ' ' ||
                                        findViewById<EditText>(R.id.nameEdit).text.toString().last() == ' ')
                                )
                    ) {
                        findViewById<EditText>(R.id.nameEdit).background =
                            ContextCompat.getDrawable(
                                this@AddLightActivity,
                                R.drawable.background_error_edit
                            )
                        findViewById<Button>(R.id.register).setTextColor(
                            ContextCompat.getColor(
                                this@AddLightActivity,
                                R.color.white
                            )
                        )
                        findViewById<TextView>(R.id.nameErrorText).text =
                            getString(R.string.message_error_name)
                        findViewById<Button>(R.id.register).isEnabled = false
                    } else if (findViewById<EditText>(R.id.nameEdit).text.isNotEmpty()) {
                        findViewById<EditText>(R.id.nameEdit).background =
                            ContextCompat.getDrawable(
                                this@AddLightActivity,
                                R.drawable.background_default_edit_unfocused
                            )
                        findViewById<Button>(R.id.register).setTextColor(
                            ContextCompat.getColor(
                                this@AddLightActivity,
                                R.color.color11
                            )
                        )
                        findViewById<TextView>(R.id.nameErrorText).text = ""
                        findViewById<Button>(R.id.register).isEnabled = true
                    } else {
                        findViewById<EditText>(R.id.nameEdit).background =
                            ContextCompat.getDrawable(
                                this@AddLightActivity,
                                R.drawable.background_default_edit_unfocused
                            )
                        findViewById<Button>(R.id.register).setTextColor(
                            ContextCompat.getColor(
                                this@AddLightActivity,
                                R.color.white
                            )
                        )
                        findViewById<TextView>(R.id.nameErrorText).text = ""
                        findViewById<Button>(R.id.register).isEnabled = false
                    }

                    findViewById<TextView>(R.id.nameEditCount).text =
                        "${findViewById<EditText>(R.id.nameEdit).length()}/10"
                }
            })

        findViewById<FrameLayout>(R.id.back_5).setOnClickListener(BackFiveClick(this@AddLightActivity))
        findViewById<View>(R.id.back_5Filter).setOnClickListener(BackFiveFilterClick())
        onActivity = true
    }

    /**
     * Handles request code 777 only when both of the first two results are granted. It rechecks,
     * shows a toast and, if the flow is still on child 0, replays the start button so the user
     * continues without another tap.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == 777
            && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
            && grantResults[1] == PackageManager.PERMISSION_GRANTED
        ) {
            if (permissionCheck()) {
                Toast.makeText(this@AddLightActivity, getString(R.string.toast_allowed_permission), LENGTH_SHORT).show()
                if (findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild == 0)
                    findViewById<Button>(R.id.start).callOnClick()
            }
        }
    }

    /**
     * Routes the back key to the back control of the current child. Child 5 reacts only when its
     * filter view is hidden, and child 0 or any other index falls back to the default behaviour,
     * which finishes the activity.
     */
    override fun onBackPressed() {
        when (findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild) {
            1 -> findViewById<FrameLayout>(R.id.back_1).callOnClick()
            2 -> findViewById<FrameLayout>(R.id.back_2).callOnClick()
            3 -> findViewById<FrameLayout>(R.id.back_3).callOnClick()
            4 -> findViewById<FrameLayout>(R.id.back_4).callOnClick()
            5 -> if (findViewById<View>(R.id.back_5Filter).visibility == View.GONE)
                findViewById<FrameLayout>(R.id.back_5).callOnClick()
            else -> super.onBackPressed()
        }
    }

    /**
     * Applied on every finish, including the back_0 button and the no-adapter path, so leaving
     * always slides in the reverse direction.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    /**
     * Clearing onActivity first stops the pending Bluetooth retry loops; every stored GATT is then
     * closed and the receiver registered in onCreate is unregistered.
     */
    override fun onDestroy() {
        onActivity = false
        baseTimer?.cancel()
        dismissAllDialog()
        stopScanBLE()
        bluetoothGattHashMap.values.forEach { it.close() }
        unregisterReceiver(bluetoothStateReceiver)
        super.onDestroy()
    }

    /**
     * Borderless progress spinner sized to its content and tinted with color4;
     * showInfinityProgress also makes it non-cancelable.
     */
    inner class ProgressDialog(context: Context) : Dialog(context) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)
            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.colorFilter =
                PorterDuffColorFilter(
                    ContextCompat.getColor(context, R.color.color4),
                    PorterDuff.Mode.SRC_IN
                )
        }
    }

    /**
     * Borderless dialog whose two buttons get GoSettingsClick and PermissionOkClick, each given
     * this dialog.
     */
    inner class PermissionDialog(context: Context) : Dialog(context) {

        var permissionDialog = this@PermissionDialog

        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_permission)
            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            findViewById<FrameLayout>(R.id.goSettings).setOnClickListener(
                GoSettingsClick(this@PermissionDialog)
            )

            findViewById<FrameLayout>(R.id.ok).setOnClickListener(
                PermissionOkClick(this@PermissionDialog)
            )
        }
    }

    /**
     * Borderless dialog whose ok button gets DisconnectedOkClick; its dismiss also moves the flow
     * back.
     */
    inner class DisconnectedBLEDialog(context: Context) : Dialog(context) {

        var disconnectedBLEDialog = this@DisconnectedBLEDialog

        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_disconnected_ble)
            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            findViewById<FrameLayout>(R.id.ok).setOnClickListener(
                DisconnectedOkClick(
                    this@DisconnectedBLEDialog
                )
            )
        }

        // Returns past the device list to it and restarts the resume timeout
        override fun dismiss() {
            // getOwnerActivity is used to reach the flipper. At child 2 or below nothing moves and
            // only the dialog closes; further on, the flow slides back to child 2, shows the
            // progress dialog and restarts the 6-second timer that hides it.
            disconnectedBLEDialog
                .getOwnerActivity()
                ?.findViewById<ViewFlipper>(R.id.viewFlipper)!!
                .apply {
                    if (displayedChild > 2) {
                        inAnimation =
                            AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.from_left)
                        outAnimation =
                            AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.to_right)
                        displayedChild = 2
                        inAnimation =
                            AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.from_right)
                        outAnimation =
                            AnimationUtils.loadAnimation(this@AddLightActivity, R.anim.to_left)
                        showInfinityProgress()

                        resumeTimer?.cancel()
                        resumeTimer = object : CountDownTimer(1000 * 6, 1000) {
                            override fun onTick(millisUntilFinished: Long) {}
                            override fun onFinish() {
                                dismissInfinityProgress()
                            }
                        }.start()
                    }
                }
            super.dismiss()
        }
    }

    /**
     * Password dialog titled with the network name through a format string. It shows a low-signal
     * note when asked, and its ok button starts disabled, with the password text watcher and the
     * ok and cancel listeners each given this dialog.
     */
    inner class WiFiPasswordDialog(context: Context, name: String, lowSignal: Boolean) :
        Dialog(context) {

        var wifiPasswordDialog = this@WiFiPasswordDialog

        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_wifi_password)
            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            findViewById<TextView>(R.id.title).text =
                String.format(getString(R.string.dialog_title_wifi_password), name)

            findViewById<EditText>(R.id.passwordEdit).addTextChangedListener(PasswordTextWatcher(this@WiFiPasswordDialog))

            if (lowSignal) findViewById<TextView>(R.id.lowSignalText).visibility = View.VISIBLE

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(
                WiFiCancelClick(this@WiFiPasswordDialog)
            )

            findViewById<FrameLayout>(R.id.ok).isEnabled = false

            findViewById<FrameLayout>(R.id.ok).setOnClickListener(
                WiFiOkClick(
                    this@WiFiPasswordDialog,
                    name
                )
            )
        }

        /**
         * Focus is requested after super.show because the field is part of the shown window; the
         * runnable is posted so it runs after the field has been laid out.
         */
        override fun show() {
            super.show()
            findViewById<EditText>(R.id.passwordEdit).requestFocus()

            findViewById<EditText>(R.id.passwordEdit).post(PasswordPostRunnable(this@WiFiPasswordDialog))
        }

        /**
         * Hides the keyboard and clears the password before closing, so a reused dialog opens
         * empty the next time it is shown.
         */
        override fun dismiss() {
            inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.passwordEdit).windowToken, 0)
            findViewById<EditText>(R.id.passwordEdit).setText("")
            if (findViewById<EditText>(R.id.passwordEdit).hasFocus())
                findViewById<EditText>(R.id.passwordEdit).clearFocus()
            super.dismiss()
        }
    }
}
