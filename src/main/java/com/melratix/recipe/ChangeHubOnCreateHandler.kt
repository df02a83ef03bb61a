/*
 * Drives a multi-page hub-change flow from string events, each a command word and an optional
 * payload separated by the first space. The shared state lives on the activity: bleAddress,
 * serialNumber, the write queues in bleCallbackManager.queueMap, the GATT map and several timers.
 * "connect" records bleAddress, and later branches use it to find the queue and GATT.
 * "connectWiFi" success queues the hub, product and gateway messages and then CMD020. "getSerial"
 * on page_3 moves to page_5 and queues CMD023. "getColor" needs the serial stored by "getSerial",
 * and "hubRegister" handles the CMD013 reply.
 */
package com.melratix.recipe

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.model.BLEWriteModel
import com.melratix.recipe.model.WiFiScannedModel

import java.util.Locale

class ChangeHubOnCreateHandler(private val hubActivity: ChangeHubActivity) : Observer<String?> {
  /**
   * Public alias of the constructor argument; both names refer to the same activity object.
   */
  val activity = hubActivity

  override fun onChanged(event: String?) {
    // A limit of 2 keeps any spaces inside the payload. A null event throws here. Branches that
    // read eventParts[1] throw IndexOutOfBoundsException when the event has no space.
    val eventParts = event!!.split(" ".toRegex(), limit = 2).toTypedArray()
    // Command words not listed below fall through with no effect.
    when (eventParts[0]) {
      "startScan" -> {
        hubActivity.dismissInfinityProgress()
        // The two-argument setProgress exists only from API 24; older versions set progress
        // directly, without animation.
        if (Build.VERSION.SDK_INT >= 24) hubActivity.findViewById<ProgressBar>(R.id.wifiProgress).setProgress(0, false)
        else hubActivity.findViewById<ProgressBar>(R.id.wifiProgress).progress = 0
        hubActivity.findViewById<ProgressBar>(R.id.wifiProgress).visibility = View.VISIBLE
        hubActivity.findViewById<LinearLayout>(R.id.wifiRefresh).visibility = View.GONE
        // Both scan timers are cancelled first so only one runs; the new one lasts 9000 ms with
        // 100 ms ticks, so up to 90 ticks.
        hubActivity.startScanWiFiTimer?.cancel()
        hubActivity.scanWiFiTimer?.cancel()
        hubActivity.scanWiFiTimer = ChangeHubActivityWifiProgressTimer(this, 9000L, 100).start()
      }
      "hubRegister" -> {
        // Cleared on the reply, as the getSerial and getColor branches also do.
        hubActivity.bleCallbackManager.writeCommend = null
        // The reply is handled only while page_5 is shown; on any other page it is ignored.
        if (hubActivity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild == hubActivity.findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(hubActivity.findViewById(R.id.page_5))) {
          // Fields are carriage-return separated, so "CMD013\rSUCCESS" gives ["CMD013",
          // "SUCCESS"]; getOrNull keeps a one-field reply from throwing.
          val response = eventParts[1].split("\r".toRegex())
          if ("CMD013" == response.getOrNull(0) && response.getOrNull(1) == "SUCCESS") {
            // On success, both register timers are cancelled, the bar is filled to 100 and tinted
            // with finishProgress, then a token refresh runs with ScheduleTimerRequest; the return
            // skips the failure UI below.
            hubActivity.registerFinish = true
            hubActivity.findViewById<View>(R.id.back_5Filter).visibility = View.VISIBLE
            hubActivity.findViewById<TextView>(R.id.registerTitle).text = hubActivity.getString(R.string.message_change_light_page_5_1)
            hubActivity.findViewById<ProgressBar>(R.id.registerProgress).visibility = View.VISIBLE
            hubActivity.findViewById<ImageView>(R.id.registerFail).visibility = View.GONE
            hubActivity.registerFinishTimer?.cancel()
            hubActivity.registerTimer?.cancel()
            if (Build.VERSION.SDK_INT >= 24) hubActivity.findViewById<ProgressBar>(R.id.registerProgress).setProgress(100, true)
            else hubActivity.findViewById<ProgressBar>(R.id.registerProgress).progress = 100
            hubActivity.findViewById<ProgressBar>(R.id.registerProgress).progressDrawable.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(hubActivity, R.color.finishProgress), PorterDuff.Mode.SRC_IN)
            RecipeApplication.refreshToken(ScheduleTimerRequest(this))
            return
          }
          // Any other reply on page_5 shows the failed state: progress and back filter hidden,
          // fail icon and toast shown.
          hubActivity.findViewById<View>(R.id.back_5Filter).visibility = View.GONE
          hubActivity.findViewById<TextView>(R.id.registerTitle).text = hubActivity.getString(R.string.message_add_light_page_5_2)
          hubActivity.findViewById<ProgressBar>(R.id.registerProgress).visibility = View.GONE
          hubActivity.findViewById<ImageView>(R.id.registerFail).visibility = View.VISIBLE
          Toast.makeText(hubActivity, hubActivity.getString(R.string.toast_change_light_fail), Toast.LENGTH_SHORT).show()
        }
      }
      "scanWiFi" -> {
        // Exactly six fields are expected: index 1 is the RSSI integer, index 3 the security text,
        // index 4 the name. Other sizes are dropped, and a non-numeric RSSI makes toInt throw
        // NumberFormatException.
        val data = eventParts[1].split("\r".toRegex())
        val wiFiScannedModel: WiFiScannedModel
        if (data.size == 6) {
          wiFiScannedModel = WiFiScannedModel(data[4], data[3].lowercase(Locale.getDefault()).contains("wpa"), data[1].toInt())
          // Only networks whose security text contains "wpa", in any letter case, are added to the
          // list.
          if (wiFiScannedModel.wpa) {
            val item = View.inflate(hubActivity, R.layout.item_ble, null)
            item.findViewById<TextView>(R.id.name).text = wiFiScannedModel.name
            // Signal level 0..3 from RSSI between -80 and -60 dBm
            val level = when {
              wiFiScannedModel.rssi <= -80 -> 0
              wiFiScannedModel.rssi >= -60 -> 3
              else -> (((wiFiScannedModel.rssi + 80).toFloat() * 3) / 20.0f).toInt()
            }
            // The drawable is looked up by name at runtime, and level 0 reuses icon_wifi_1.
            item.findViewById<ImageView>(R.id.wifi).setImageResource(hubActivity.resources.getIdentifier("icon_wifi_" + if (level == 0) 1 else level, "drawable", hubActivity.packageName))
            // Levels 0 and 1, which means RSSI of -67 or lower, are disabled and covered with
            // whiteFilter, so only -66 dBm and stronger can be tapped.
            item.isEnabled = !(level == 0 || level == 1)
            if (level == 0 || level == 1) item.findViewById<View>(R.id.whiteFilter).visibility = View.VISIBLE
            else item.findViewById<View>(R.id.whiteFilter).visibility = View.GONE
            item.setOnClickListener(WifiNetworkClickListener(this, wiFiScannedModel, item, level))
            hubActivity.findViewById<LinearLayout>(R.id.wifiListView).addView(item)
          }
        }
      }
      "disconnect" -> {
        // Events are ignored unless onActivity is true.
        if (hubActivity.onActivity) {
          // When bleAddress is already empty and the first page is not shown, a toast appears and
          // BLE scanning restarts. Otherwise the address is cleared, so a later disconnect takes
          // the toast path.
          if (hubActivity.bleAddress == "") {
            if (hubActivity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild != 0) {
              Toast.makeText(hubActivity, hubActivity.getString(R.string.dialog_title_disconnected_ble), Toast.LENGTH_SHORT).show()
              hubActivity.startScanBLE()
            }
          } else hubActivity.bleAddress = ""
          hubActivity.connectTimer?.cancel()
          hubActivity.startScanWiFiTimer?.cancel()
          hubActivity.scanWiFiTimer?.cancel()
          hubActivity.connectWiFiTimer?.cancel()
          // eventParts[1] is the device address. Its write queue is dropped before the GATT
          // disconnect.
          hubActivity.bleCallbackManager.queueMap.remove(eventParts[1])
          // Both lookups use the payload address; with no map entry the disconnect is skipped.
          val gatt = hubActivity.bluetoothGattHashMap[eventParts[1]]
          gatt?.disconnect()
          // On pages past index 1, the disconnected dialog is shown once; if it is already
          // showing, nothing more happens.
          if (hubActivity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild > 1) {
            // If reading the dialog property throws, a new dialog is created before use.
            if (runCatching { hubActivity.disconnectedBLEDialog }.isFailure) hubActivity.disconnectedBLEDialog = hubActivity.DisconnectedBLEDialog(hubActivity)
            if (!hubActivity.disconnectedBLEDialog!!.isShowing) {
              hubActivity.dismissAllDialog()
              hubActivity.findViewById<ProgressBar>(R.id.wifiProgress).visibility = View.GONE
              hubActivity.findViewById<LinearLayout>(R.id.wifiRefresh).visibility = View.GONE
              hubActivity.stopScanBLE()
              // The dialog is made non-cancelable, so the user cannot dismiss it with back.
              hubActivity.disconnectedBLEDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
              hubActivity.disconnectedBLEDialog!!.ownerActivity = hubActivity
              hubActivity.disconnectedBLEDialog!!.setCancelable(false)
              hubActivity.disconnectedBLEDialog!!.show()
            }
          } else if (hubActivity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild == 1) {
            // On page index 1, baseTimer restarts as a 5000 ms WifiScanTimer with 1000 ms ticks.
            hubActivity.baseTimer?.cancel()
            hubActivity.baseTimer = WifiScanTimer(this, (1000 * 5).toLong(), 1000).start()
          }
        }
      }
      "getSerial" -> {
        hubActivity.bleCallbackManager.writeCommend = null
        // Takes the second field, so "X\rABC123" stores "ABC123"; a missing field stores "", which
        // later blocks the getColor success path.
        hubActivity.serialNumber = eventParts[1].split("\r".toRegex()).getOrNull(1)?.toString() ?: ""
        hubActivity.connectWiFiTimer?.cancel()
        hubActivity.dismissInfinityProgress()
        // The flow advances to registration only when the reply arrives on page_3.
        if (hubActivity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild == hubActivity.findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(hubActivity.findViewById(R.id.page_3))) {
          hubActivity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild = hubActivity.findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(hubActivity.findViewById(R.id.page_5))
          hubActivity.findViewById<View>(R.id.back_5Filter).visibility = View.VISIBLE
          hubActivity.findViewById<TextView>(R.id.registerTitle).text = hubActivity.getString(R.string.message_change_light_page_5_1)
          hubActivity.findViewById<ProgressBar>(R.id.registerProgress).visibility = View.VISIBLE
          hubActivity.findViewById<ImageView>(R.id.registerFail).visibility = View.GONE
          hubActivity.dismissInfinityProgress()
          hubActivity.registerTimer?.cancel()
          // The register timer runs 10000 ms with 75 ms ticks.
          hubActivity.registerTimer = RegisterProgressTimer(this, 10000L, 75).start()
          // CMD023 is queued only when a write queue exists for bleAddress; the !! assumes a GATT
          // entry exists whenever that queue does.
          val bleWriteQueue = hubActivity.bleCallbackManager.queueMap[hubActivity.bleAddress]
          if (bleWriteQueue != null) {
            val gatt = hubActivity.bluetoothGattHashMap[hubActivity.bleAddress]!!
            bleWriteQueue.offer(BLEWriteModel(gatt, "CMD023"))
          }
        }
      }
      "connect" -> {
        // Later branches read this address to find the write queue and GATT.
        hubActivity.bleAddress = eventParts[1]
        val gatt = hubActivity.bluetoothGattHashMap[hubActivity.bleAddress]
        if (gatt != null) {
          // When the GATT's own device address differs from the payload address, the map entry
          // keyed by the device address is removed.
          if (hubActivity.bleAddress != gatt.device.address) hubActivity.bluetoothGattHashMap.remove(gatt.device.address)
        }
        hubActivity.connectTimer?.cancel()
        // From page_2 the flow moves to page_3 and starts a Wi-Fi scan. On page_3 the scan
        // restarts only while progressDialog is showing.
        if (hubActivity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild == hubActivity.findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(hubActivity.findViewById(R.id.page_2))) {
          hubActivity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild = hubActivity.findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(hubActivity.findViewById(R.id.page_3))
          hubActivity.startScanWiFi(hubActivity.bleAddress)
        } else if (hubActivity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild == hubActivity.findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(hubActivity.findViewById(R.id.page_3))) {
          if (hubActivity.progressDialog != null && hubActivity.progressDialog!!.isShowing) {
            hubActivity.startScanWiFi(hubActivity.bleAddress)
          }
        }
      }
      "connectWiFi" -> {
        val response = eventParts[1].split("\r".toRegex())
        // A "CMD011\rSUCCESS" reply starts a 20 s timeout with 1 s ticks.
        if ("CMD011" == response.getOrNull(0) && response.getOrNull(1) == "SUCCESS") {
          hubActivity.connectWiFiTimer?.cancel()
          hubActivity.connectWiFiTimer = WifiRegisterTimeoutTimer(this, (20 * 1000).toLong(), 1000).start()
          // Four writes are queued in this order: hub id, product id, gateway id, then CMD020.
          // Their queue order is the order they are offered.
          val queue = hubActivity.bleCallbackManager.queueMap[hubActivity.bleAddress]
          if (queue != null) {
            val gatt = hubActivity.bluetoothGattHashMap[hubActivity.bleAddress]!!
            queue.offer(BLEWriteModel(gatt, "MSG020\r" + hubActivity.hubId))
          }
          if (queue != null) {
            val gatt = hubActivity.bluetoothGattHashMap[hubActivity.bleAddress]!!
            queue.offer(BLEWriteModel(gatt, "MSG022\r" + hubActivity.productId))
          }
          if (queue != null) {
            val gatt = hubActivity.bluetoothGattHashMap[hubActivity.bleAddress]!!
            queue.offer(BLEWriteModel(gatt, "MSG023\r" + hubActivity.gatewayId))
          }
          if (queue != null) {
            val gatt = hubActivity.bluetoothGattHashMap[hubActivity.bleAddress]!!
            queue.offer(BLEWriteModel(gatt, "CMD020"))
          }
        } else if (hubActivity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild == hubActivity.findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(hubActivity.findViewById(R.id.page_3))) {
          hubActivity.connectWiFiTimer?.cancel()
          hubActivity.dismissAllDialog()
          Toast.makeText(hubActivity, hubActivity.getString(R.string.toast_register_wifi_fail), Toast.LENGTH_SHORT).show()
        }
      }
      "getColor" -> {
        hubActivity.bleCallbackManager.writeCommend = null
        val data = eventParts[1].split("\r".toRegex())
        // Needs exactly three fields and a non-empty serial from getSerial. Progress goes to 80,
        // and the fields go with BackupRestoreRequest after the token refresh.
        if (data.size == 3 && hubActivity.serialNumber != "") {
          hubActivity.registerTimer?.cancel()
          if (Build.VERSION.SDK_INT >= 24) hubActivity.findViewById<ProgressBar>(R.id.registerProgress).setProgress(80, true)
          else hubActivity.findViewById<ProgressBar>(R.id.registerProgress).progress = 80
          RecipeApplication.refreshToken(BackupRestoreRequest(this, data))
          return
        }
        // The failure UI is shown only while back_5Filter is visible, the in-progress state set by
        // getSerial and by hubRegister success.
        if (hubActivity.findViewById<View>(R.id.back_5Filter).visibility == View.VISIBLE) {
          hubActivity.findViewById<View>(R.id.back_5Filter).visibility = View.GONE
          hubActivity.findViewById<TextView>(R.id.registerTitle).text = hubActivity.getString(R.string.message_add_light_page_5_2)
          hubActivity.findViewById<ProgressBar>(R.id.registerProgress).visibility = View.GONE
          hubActivity.findViewById<ImageView>(R.id.registerFail).visibility = View.VISIBLE
          Toast.makeText(hubActivity, hubActivity.getString(R.string.toast_change_light_fail), Toast.LENGTH_SHORT).show()
        }
      }
    }
  }
}
