/*
 * Turns text events about a Bluetooth LE device link, Wi-Fi scanning and light registration into
 * state and UI changes on the add-light screens. Events move the user through the ViewFlipper
 * pages: a connect on page_2 either starts node registration, which ends on page_4, or moves to
 * the Wi-Fi list on page_3; registration results arrive while page_5 is shown. All shared state
 * lives on the activity: the current BLE address, the gatt map, per-address write queues and
 * several timers. Handlers cancel a timer before assigning a new one to the same field. Most
 * handlers first check which page is displayed, so the same event can do nothing on another page.
 */
package com.melratix.recipe

import android.bluetooth.BluetoothGatt
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customListener.ListenableQueue
import com.melratix.recipe.model.BLEWriteModel
import com.melratix.recipe.model.WiFiScannedModel

import java.util.Locale

/**
 * Registered as an Observer of String events; it keeps no state of its own and reads and writes
 * the activity's fields directly.
 */
class AddLightObserver(val activity: AddLightActivity) : Observer<String> {
    /**
     * Returns the same instance as activity.
     */
    val outer: AddLightActivity
        get() = activity

    /**
     * Found again with findViewById on every access rather than cached, so each read reflects the
     * activity's current view tree.
     */
    private val viewFlipper: ViewFlipper
        get() = activity.findViewById(R.id.viewFlipper)

    // Messages have the form "<event> <payload>", payload fields separated by '\r'
    override fun onChanged(value: String) {
        // Splitting with a limit of 2 keeps any further spaces inside the payload, so "connect AA
        // BB" gives the event "connect" and the payload "AA BB". Every event except "startScan"
        // reads data[1], so those events must carry a payload.
        val data = value.split(" ".toRegex(), 2).toTypedArray()
        when (data[0]) {
            "connect" -> {
                // The address is stored before any other step, because the queue and gatt lookups
                // below use it.
                activity.bleAddress = data[1]
                // Looks up the gatt stored under this address and compares the address its device
                // reports with the key. When they differ, it removes the entry keyed by the
                // device's address, not the entry keyed by bleAddress.
                if (activity.bluetoothGattHashMap.containsKey(activity.bleAddress)) {
                    if (activity.bleAddress != activity.bluetoothGattHashMap[activity.bleAddress]!!.device.address) {
                        activity.bluetoothGattHashMap.remove(activity.bluetoothGattHashMap[activity.bleAddress]!!.device.address)
                    }
                }
                // A connect event ends any pending connect timer, whatever page is shown.
                if (activity.connectTimer != null) {
                    activity.connectTimer?.cancel()
                }
                // Only page_2 and page_3 react to a connect; on any other page only the map check
                // and the timer cancel above take effect.
                if (viewFlipper.displayedChild == viewFlipper.indexOfChild(activity.findViewById(R.id.page_2))) {
                    // Node path: restarts the node timer and shows the spinner, then queues three
                    // writes in this order on the device's write queue.
                    if (activity.bleNode) {
                        if (activity.startNodeTimer != null) {
                            activity.startNodeTimer?.cancel()
                        }
                        // Started with 20000 and 1000, and kept in startNodeTimer so that a later
                        // "node" or "disconnect" event can cancel it.
                        activity.startNodeTimer = NodeRegisterTimer(
                            this,
                            20000,
                            1000
                        ).start()
                        activity.showInfinityProgress()
                        // With no queue for this address, nothing is written, but the timer and
                        // spinner above are already running. When a queue exists, the gatt map
                        // must hold an entry for the same address, or the !! below throws.
                        val writeQueue: ListenableQueue<BLEWriteModel>? =
                            activity.bleCallbackManager.queueMap[activity.bleAddress]
                        if (writeQueue != null) {
                            writeQueue.offer(
                                BLEWriteModel(
                                    activity.bluetoothGattHashMap[activity.bleAddress]!!,
                                    "CMD040"
                                )
                            )
                        }
                        if (writeQueue != null) {
                            writeQueue.offer(
                                BLEWriteModel(
                                    activity.bluetoothGattHashMap[activity.bleAddress]!!,
                                    "MSG022\r" + activity.productId
                                )
                            )
                        }
                        if (writeQueue != null) {
                            writeQueue.offer(
                                BLEWriteModel(
                                    activity.bluetoothGattHashMap[activity.bleAddress]!!,
                                    "MSG023\r" + activity.gatewayId
                                )
                            )
                        }
                    } else {
                        // Non-node path: moves straight to the Wi-Fi list page and starts a Wi-Fi
                        // scan through the newly connected device.
                        viewFlipper.displayedChild =
                            viewFlipper.indexOfChild(activity.findViewById(R.id.page_3))
                        activity.startScanWiFi(activity.bleAddress)
                    }
                } else if (viewFlipper.displayedChild == viewFlipper.indexOfChild(
                        activity.findViewById(
                            R.id.page_3
                        )
                    )
                ) {
                    // On page_3 a reconnect restarts the Wi-Fi scan only while a progress dialog
                    // exists and is showing; otherwise it is ignored.
                    if (activity.progressDialog != null) {
                        if (activity.progressDialog!!.isShowing) {
                            activity.startScanWiFi(activity.bleAddress)
                        }
                    }
                }
            }
            "disconnect" -> {
                // The whole disconnect handling is skipped unless onActivity is true.
                if (activity.onActivity) {
                    // An empty bleAddress causes a toast and a new BLE scan, except on the first
                    // page. A non-empty one is only cleared, so a second disconnect in a row takes
                    // the toast-and-rescan branch.
                    if (activity.bleAddress == "") {
                        if (viewFlipper.displayedChild != 0) {
                            Toast.makeText(
                                activity,
                                activity.getString(R.string.dialog_title_disconnected_ble),
                                Toast.LENGTH_SHORT
                            ).show()
                            activity.startScanBLE()
                        }
                    } else {
                        activity.bleAddress = ""
                    }
                    // All five link-related timers are cancelled, so none of them fires after the
                    // link is gone.
                    if (activity.connectTimer != null) {
                        activity.connectTimer?.cancel()
                    }
                    if (activity.startScanWiFiTimer != null) {
                        activity.startScanWiFiTimer?.cancel()
                    }
                    if (activity.scanWiFiTimer != null) {
                        activity.scanWiFiTimer?.cancel()
                    }
                    if (activity.connectWiFiTimer != null) {
                        activity.connectWiFiTimer?.cancel()
                    }
                    if (activity.startNodeTimer != null) {
                        activity.startNodeTimer?.cancel()
                    }
                    // The queue and gatt are looked up by the address in the payload, not by
                    // bleAddress, which may already have been cleared above. The gatt entry stays
                    // in the map after disconnect() is called.
                    activity.bleCallbackManager.queueMap.remove(data[1])
                    val gatt: BluetoothGatt? =
                        activity.bluetoothGattHashMap[data[1]]
                    gatt?.disconnect()
                    // Chosen by page position: past index 2 a blocking dialog is shown; at index 2
                    // a BleDisconnectTimer is started with 5000 and 1000; at indices 0 and 1
                    // nothing more happens.
                    if (viewFlipper.displayedChild > 2) {
                        // If reading disconnectedBLEDialog throws, a new dialog is created and
                        // assigned before the reads that follow.
                        if (runCatching { activity.disconnectedBLEDialog }.isFailure) {
                            activity.disconnectedBLEDialog = activity.DisconnectedBLEDialog(
                                activity
                            )
                        }
                        // Runs only when the dialog is not already showing, so repeated
                        // disconnects neither re-show it nor tear down the UI again.
                        if (!activity.disconnectedBLEDialog.isShowing) {
                            activity.dismissAllDialog()
                            activity.findViewById<ProgressBar>(R.id.wifiProgress)
                                .visibility = View.GONE
                            activity.findViewById<LinearLayout>(R.id.wifiRefresh).visibility =
                                View.GONE
                            activity.stopScanBLE()
                            // The window background is made transparent and the dialog
                            // non-cancelable, so the user must act on it before going on.
                            if (activity.disconnectedBLEDialog.window != null) {
                                activity.disconnectedBLEDialog.window!!.setBackgroundDrawable(
                                    ColorDrawable(
                                        Color.TRANSPARENT
                                    )
                                )
                            }
                            activity.disconnectedBLEDialog.ownerActivity = activity
                            activity.disconnectedBLEDialog.setCancelable(false)
                            activity.disconnectedBLEDialog.show()
                        }
                    } else if (viewFlipper.displayedChild == 2) {
                        // The previous baseTimer is cancelled before it is replaced, so only one
                        // runs at a time.
                        if (activity.baseTimer != null) {
                            activity.baseTimer?.cancel()
                        }
                        activity.baseTimer = BleDisconnectTimer(
                            this,
                            5000,
                            1000
                        ).start()
                    }
                }
            }
            "node" -> {
                activity.dismissInfinityProgress()
                // Clearing writeCommend and cancelling the node timer happen on every page, even
                // when the result is ignored.
                activity.bleCallbackManager.writeCommend = null
                if (activity.startNodeTimer != null) {
                    activity.startNodeTimer?.cancel()
                }
                val dataResponseNode: Array<String> =
                    data[1].split("\r".toRegex()).toTypedArray()
                // The result is acted on only on page_2. A payload of "CMD040\rSUCCESS" clears the
                // name field and shows page_4; "CMD040\rFAIL", or a payload with a single field,
                // shows the failure toast.
                if (viewFlipper.displayedChild == viewFlipper.indexOfChild(
                        activity.findViewById(
                            R.id.page_2
                        )
                    )
                ) {
                    // getOrNull gives null for missing fields, so a short payload fails the check
                    // instead of throwing.
                    if (dataResponseNode.getOrNull(0) == "CMD040" && dataResponseNode.getOrNull(
                            1
                        ) == "SUCCESS"
                    ) {
                        activity.findViewById<EditText>(R.id.nameEdit).setText("")
                        viewFlipper.displayedChild = viewFlipper.indexOfChild(
                            activity.findViewById(
                                R.id.page_4
                            )
                        )
                    } else {
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.toast_register_node_ble_fail),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            "scanWiFi" -> {
                // Each scanned network arrives as its own event; only payloads with exactly six
                // carriage-return fields are used.
                val dataArray: Array<String> =
                    data[1].split("\r".toRegex()).toTypedArray()
                if (dataArray.size == 6) {
                    // Field 4 is the name, field 3 is the security string (WPA if it contains
                    // "wpa" in any case), and field 1 is the RSSI, which must parse as an Int or
                    // toInt throws.
                    val wiFiScannedModel = WiFiScannedModel(
                        dataArray[4],
                        dataArray[3].lowercase(Locale.getDefault()).contains("wpa"),
                        dataArray[1].toInt()
                    )
                    // Only WPA networks are added to the list; every other network is dropped.
                    if (wiFiScannedModel.wpa) {
                        val item: View = View.inflate(activity, R.layout.item_ble, null)
                        item.findViewById<TextView>(R.id.name).text = wiFiScannedModel.name
                        // Signal level 0..3 derived from RSSI
                        var level = 3
                        // Worked values: RSSI -85 or -80 gives 0; -79 gives (1*3/20)=0.15,
                        // truncated to 0; -70 gives 10*3/20=1.5, so 1; -61 gives 19*3/20=2.85, so
                        // 2; -60 or stronger keeps 3.
                        if (wiFiScannedModel.rssi <= -80) {
                            level = 0
                        } else if (wiFiScannedModel.rssi < -60) {
                            level = ((wiFiScannedModel.rssi + 80).toFloat() * 3 / 20).toInt()
                        }
                        (item.findViewById<ImageView>(R.id.wifi)).setImageResource(
                            this.activity.resources.getIdentifier(
                                "icon_wifi_" + if (level == 0) 1 else level,
                                "drawable",
                                this.activity.packageName
                            )
                        )
                        // Level 0 borrows the icon for level 1. Levels 0 and 1 are disabled and
                        // covered by the white filter, so only levels 2 and 3 can be chosen.
                        item.isEnabled =
                            level != 0 && level != 1
                        if (level != 0 && level != 1) {
                            item.findViewById<View>(R.id.whiteFilter).visibility =
                                View.GONE
                        } else {
                            item.findViewById<View>(R.id.whiteFilter).visibility =
                                View.VISIBLE
                        }
                        // The click listener gets the parsed model, the row view and its level.
                        item.setOnClickListener(
                            WifiScanClickListener(
                                this,
                                wiFiScannedModel,
                                item,
                                level
                            )
                        )
                        this.activity.findViewById<LinearLayout>(R.id.wifiListView)
                            .addView(item)
                    }
                }
            }
            "startScan" -> {
                // Each scan start resets the Wi-Fi progress bar to 0 (without animation on API
                // 24+), shows it and hides the refresh control.
                activity.dismissInfinityProgress()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    activity.findViewById<ProgressBar>(R.id.wifiProgress)
                        .setProgress(0, false)
                } else {
                    activity.findViewById<ProgressBar>(R.id.wifiProgress)
                        .progress = 0
                }
                activity.findViewById<ProgressBar>(R.id.wifiProgress)
                    .visibility = View.VISIBLE
                activity.findViewById<LinearLayout>(R.id.wifiRefresh).visibility =
                    View.GONE
                if (activity.startScanWiFiTimer != null) {
                    activity.startScanWiFiTimer?.cancel()
                }
                if (activity.scanWiFiTimer != null) {
                    activity.scanWiFiTimer?.cancel()
                }
                // Both Wi-Fi scan timers are cancelled first, so only this new WifiProgressTimer,
                // started with 9000 and 100, stays stored in scanWiFiTimer.
                activity.scanWiFiTimer = WifiProgressTimer(
                    this,
                    9000,
                    100
                ).start()
            }
            "hubRegister" -> {
                // writeCommend is cleared on every page, but the result is handled only while
                // page_5 is shown.
                activity.bleCallbackManager.writeCommend = null
                if (viewFlipper.displayedChild == viewFlipper.indexOfChild(
                        activity.findViewById(R.id.page_5)
                    )
                ) {
                    // A node hands control to AddLightWhoAuLambda through a token refresh.
                    // Otherwise the register screen is reset into its progress state and the bar
                    // is filled to 100 in the finish colour.
                    if (activity.bleNode) {
                        RecipeApplication.refreshToken(AddLightWhoAuLambda(this))
                    } else {
                        // back_5Filter becomes visible here; the "getColor" handler relies on this
                        // to decide whether to show its failure screen.
                        activity.findViewById<View>(R.id.back_5Filter).visibility = View.VISIBLE
                        activity.findViewById<TextView>(R.id.registerTitle).text =
                            activity.getString(R.string.message_add_light_page_5_1)
                        activity.findViewById<ProgressBar>(R.id.registerProgress).visibility =
                            View.VISIBLE
                        activity.findViewById<ImageView>(R.id.registerFail).visibility =
                            View.GONE
                        if (activity.registerFinishTimer != null) {
                            activity.registerFinishTimer?.cancel()
                        }
                        if (activity.registerTimer != null) {
                            activity.registerTimer?.cancel()
                        }
                        // Animates to 100 on API 24+, where setProgress takes an animate flag;
                        // older versions set the value directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            activity.findViewById<ProgressBar>(R.id.registerProgress)
                                .setProgress(100, true)
                        } else {
                            activity.findViewById<ProgressBar>(R.id.registerProgress)
                                .progress = 100
                        }
                        // SRC_IN replaces the bar's drawable colour with finishProgress while
                        // keeping its shape.
                        activity.findViewById<ProgressBar>(R.id.registerProgress).progressDrawable.colorFilter =
                            PorterDuffColorFilter(
                                ContextCompat.getColor(
                                    activity,
                                    R.color.finishProgress
                                ), PorterDuff.Mode.SRC_IN
                            )
                        if (activity.baseTimer != null) {
                            activity.baseTimer?.cancel()
                        }
                        // A short AddLightSuccessTimer, started with 500 and 100, replaces any
                        // running baseTimer.
                        activity.baseTimer = AddLightSuccessTimer(
                            this,
                            500,
                            100
                        ).start()
                    }
                }
            }
            "getColor" -> {
                activity.bleCallbackManager.writeCommend = null
                // Splitting on a plain "\r" string gives the same fields as the regex splits used
                // by the other events.
                val parameters: List<String> =
                    data[1].split("\r")
                var colorAccepted = false
                // Accepted only if there are exactly three fields, the trimmed name is not blank,
                // and at least one of productId and gatewayId is not -1. For example, "a\rb" has
                // two fields and is rejected.
                if (parameters.size == 3 && activity.findViewById<EditText>(R.id.nameEdit)
                        .text.trim().isNotEmpty()
                    && (activity.productId != -1 || activity.gatewayId != -1)
                ) {
                    if (activity.registerTimer != null) {
                        activity.registerTimer?.cancel()
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        activity.findViewById<ProgressBar>(R.id.registerProgress).setProgress(
                            80, true
                        )
                    } else {
                        activity.findViewById<ProgressBar>(R.id.registerProgress).progress = 80
                    }
                    // On acceptance, the register bar stops at 80 and the three fields go to
                    // SendBleStateAction through a token refresh.
                    RecipeApplication.refreshToken(SendBleStateAction(this, parameters))
                    colorAccepted = true
                }
                // A rejection shows the failure screen only while back_5Filter is visible;
                // otherwise it is ignored without feedback.
                if (!colorAccepted && activity.findViewById<View>(
                        R.id.back_5Filter
                    ).visibility == View.VISIBLE
                ) {
                    activity.findViewById<View>(R.id.back_5Filter).visibility = View.GONE
                    activity.findViewById<TextView>(R.id.registerTitle).text =
                        activity.getString(R.string.message_add_light_page_5_2)
                    activity.findViewById<ProgressBar>(R.id.registerProgress).visibility =
                        View.GONE
                    activity.findViewById<ImageView>(R.id.registerFail).visibility =
                        View.VISIBLE
                    // The name field is cleared so a failed attempt cannot be resent with the old
                    // name.
                    activity.findViewById<EditText>(R.id.nameEdit).setText(null)
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.toast_add_lighting_fail),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            "connectWiFi" -> {
                val dataConnectWiFi: Array<String> =
                    data[1].split("\r".toRegex()).toTypedArray()
                // Success is "CMD011" followed by "SUCCESS". It is acted on whatever page is shown
                // and continues through WifiNameLambda after a token refresh.
                if (dataConnectWiFi.getOrNull(0) == "CMD011" && dataConnectWiFi.getOrNull(1) == "SUCCESS") {
                    RecipeApplication.refreshToken(WifiNameLambda(this))
                } else if (viewFlipper.displayedChild == viewFlipper.indexOfChild(
                        activity.findViewById(
                            R.id.page_3
                        )
                    )
                ) {
                    // A failure is reported only on page_3, where the connect timer is cancelled,
                    // dialogs are closed and a toast is shown; on other pages it is ignored.
                    if (activity.connectWiFiTimer != null) {
                        activity.connectWiFiTimer?.cancel()
                    }
                    activity.dismissAllDialog()
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.toast_register_wifi_fail),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
