/*
 * Drives one BLE GATT connection per device address and reports every event as a text string
 * posted to bleState, for example "connect <address>", "scanWiFi <line>\r<address>" or "disconnect
 * <address>". When a device connects, a per-address ListenableQueue is created whose listener runs
 * send on a new thread. send writes a command as length-prefixed packets with retries, then polls
 * the queue, resends the command or disconnects. onCharacteristicWrite reads back which command
 * was written and sets scanWiFi, firstScan and writeCommend. onCharacteristicChanged uses those
 * flags to join notification fragments in lineBuffer up to a newline and post each complete line.
 * The flags, lineBuffer and countMap are instance fields, so every connection using this callback
 * object shares them.
 */
package com.melratix.recipe.manager

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile

import androidx.lifecycle.MutableLiveData

import com.melratix.recipe.customListener.ListenableQueue
import com.melratix.recipe.model.BLEWriteModel

import java.util.LinkedList
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * BLE 응답 이벤트 매니저
 */

class BLECallbackManager(private val bleState: MutableLiveData<String>): BluetoothGattCallback() {

    /**
     * Label that prefixes the next posted response. While it is null and no scan is running, only
     * CONNECT_WIFI notifications are posted.
     */
    var writeCommend : String ?= null
    /**
     * Set together with scanWiFi so that only the first notification after a SCAN_WIFI write posts
     * "startScan".
     */
    private var firstScan = false
    var scanWiFi = false
    /**
     * Holds one pending-command queue per device address. It is created on connect and removed in
     * disconnect.
     */
    val queueMap = ConcurrentHashMap<String, ListenableQueue<BLEWriteModel>>()
    /**
     * Collects notification fragments until a fragment containing a newline completes the line.
     */
    private val lineBuffer = StringBuilder()
    /**
     * Counts the whole-command resends left per address. It starts at 30 on the first failure and
     * is removed on success or disconnect.
     */
    private val countMap = ConcurrentHashMap<String, Int>()

    /**
     * Blocks for about one second per packet attempt, which is why the queue listener runs it on
     * its own thread. Without the service it does nothing and does not poll the queue.
     */
    internal fun send(gatt: BluetoothGatt?, data: String) {
        if(gatt?.getService(BLEUUIDManager.SERVICE) != null) { // BLE 서비스 존재 여부 확인
            val writeCharacteristic = gatt.getService(BLEUUIDManager.SERVICE).getCharacteristic(BLEUUIDManager.WRITE) // default BLE 장치 서비스 사용
            val gattAddress = gatt.device.address
            var sendData: ByteArray
            // The newline that ends every command is counted in the chunk sizes below.
            val bytes = ("$data\n").toByteArray()
            val chunkSize = 17
            // Each packet is a length byte plus up to 17 payload bytes. For example, "CMD010" plus
            // a newline is 7 bytes and goes as one 8-byte packet, while 40 bytes give (40 + 16) / 17
            // = 3 chunks of 17, 17 and 6, and 34 bytes give 2 chunks of 17.
            val chunkCount = (bytes.size + chunkSize - 1) / chunkSize

            var isSuccessful = true // 쓰기 전송 성공 여부
            // A failing packet gets six attempts: the first try plus five retries that count
            // checkCount down to 0. It is then skipped and the whole send is marked failed, while
            // the remaining packets are still sent.
            var checkCount = 5 // 쓰기 전송 재시도 횟수

            // 전송 실패 시 5번 재시도 후 실패를 반환함(쓰기 전송 안정성 보장)
            var index = 0
            while (index < chunkCount) {
                // The last chunk takes the remainder. For example, with 40 bytes, index 2 slices
                // 34 until 40, which is 6 bytes.
                val chunk = if (index == chunkCount - 1) { // end
                    bytes.sliceArray(index * chunkSize until bytes.size)
                } else { // chunk
                    val fromIndex = index * chunkSize
                    val toIndex = fromIndex + chunkSize
                    bytes.sliceArray(fromIndex until toIndex)
                }
                // The length fits in the prefix byte because a chunk never exceeds 17. A 6-byte
                // chunk becomes a 7-byte packet starting with 6.
                sendData = byteArrayOf(chunk.size.toByte()) + chunk
                // Either call returning false counts as a failed attempt. writeCharacteristic only
                // starts an asynchronous write, and its result arrives in onCharacteristicWrite.
                if (writeCharacteristic.setValue(sendData) && gatt.writeCharacteristic(writeCharacteristic)) {
                    index++
                    checkCount = 5
                } else if (checkCount > 0) {
                    checkCount--
                } else {
                    index++
                    isSuccessful = false
                    checkCount = 5
                }
                try {
                    // Pauses after every attempt, successful or not, so a 3-chunk command takes at
                    // least about 3 seconds.
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }

            val queue: ListenableQueue<BLEWriteModel>? = queueMap[gattAddress]
            if (!isSuccessful) {
                // The first failure for an address starts the budget at 30. After 30 failed
                // resends the stored count is 0, so the 31st failure disconnects.
                var count = if (countMap[gattAddress] == null) 30 else countMap[gattAddress]!!
                if (count > 0) {
                    count--
                    countMap[gattAddress] = count
                    if (queue != null) {
                        // Resends recursively on the same thread without polling, so the command
                        // stays at the head. It resends only while the queue exists, because
                        // disconnect removes it.
                        send(gatt, data)
                    }
                } else {
                    disconnect(gatt, gattAddress)
                    if (queue != null) {
                        // This is the queue fetched before disconnect removed it from queueMap, so
                        // the failed command is dropped from it.
                        queue.poll()
                    }
                }
            } else {
                countMap.remove(gattAddress)
                queue?.poll()
                // A fully written CANCEL ends the connection.
                if (BLECommandManager.CANCEL == data) disconnect(gatt, gattAddress)
            }
        }
    }

    /**
     * Clears the buffer shared by all devices, drops this address's counters and queue, closes the
     * GATT client and posts "disconnect <address>".
     */
    private fun disconnect(gatt: BluetoothGatt, address: String) {
        lineBuffer.clear()
        // Matches by substring, so every key whose text contains the address is removed.
        countMap.keys.filter { it.contains(address) }.forEach { keyAddress ->
            countMap.remove(keyAddress)
        }
        queueMap.remove(address)
        gatt.close()
        bleState.postValue("disconnect $address")
    }

    override fun onCharacteristicWrite( gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        val gattAddress = gatt.device.address
        // The value still carries send's length-prefix byte, so the branches below use contains
        // rather than equality. The first matching branch wins, and a chunk that matches no code
        // leaves the flags unchanged.
        val value = String(characteristic.value)
        if(status == BluetoothGatt.GATT_SUCCESS) {
            when {
                value.contains(BLECommandManager.CANCEL) -> { scanWiFi = false; firstScan = false; writeCommend = null }
                value.contains(BLECommandManager.SCAN_WIFI) -> { scanWiFi = true; firstScan = true; writeCommend = null }
                value.contains(BLECommandManager.GET_COLOR) -> { scanWiFi = false; firstScan = false; writeCommend = "getColor" }
                value.contains(BLECommandManager.GET_SERIAL) -> { scanWiFi = false; firstScan = false; writeCommend = "getSerial" }
                value.contains(BLECommandManager.HUB_REGISTER) -> { scanWiFi = false; firstScan = false; writeCommend = "hubRegister" }
                value.contains(BLECommandManager.NODE) -> { scanWiFi = false; firstScan = false; writeCommend = "node" }
            }
        } else {
            // Any non-success write status closes the connection.
            disconnect(gatt, gattAddress)
        }
    }

    override fun onCharacteristicRead( gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
    }

    override fun onCharacteristicChanged( gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        val gattAddress = gatt.device.address
        val value = String(characteristic.value)
        if(scanWiFi) {
            if (firstScan) {
                firstScan = false
                bleState.postValue("startScan $gattAddress")
            }
            // These three nested ifs form one condition: a fragment is buffered or posted only
            // when its trimmed text is neither SCAN_START nor SCAN_END. For example, "SCAN_END\n"
            // is dropped entirely.
            if((value.trim()).let { "SCAN_START" != it })
            if((value.trim()).let { "SCAN_END" != it })
            if(value.contains("\n")) {
                lineBuffer.append(value.replace("\n", ""))
                // Fragments "ab" then "cd\n" post "scanWiFi abcd\r<address>".
                lineBuffer.append("\r$gattAddress")
                bleState.postValue("scanWiFi $lineBuffer")
                lineBuffer.clear()
                // A complete response resets the retry counters of every address, not only this
                // one.
                countMap.clear()
            }else { lineBuffer.append(value) }
        } else {
            when {
                // This branch is checked before writeCommend, so a CONNECT_WIFI notification is
                // posted whole and is never buffered.
                value.contains(BLECommandManager.CONNECT_WIFI) -> {
                bleState.postValue("connectWiFi " + value.replace("\n", "") + "\r" + gattAddress)
                }
                // writeCommend is not reset here, so later lines keep the same label until another
                // command write changes it.
                writeCommend != null -> {
                    if(value.contains("\n")) {
                        lineBuffer.append(value.replace("\n", ""))
                        lineBuffer.append("\r$gattAddress")
                        bleState.postValue("$writeCommend $lineBuffer")
                        lineBuffer.clear()
                        countMap.clear()
                    }else { lineBuffer.append(value) }
                }
            }
        }
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        val gattAddress = gatt.device.address
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Discovery is asynchronous, and its result arrives in onServicesDiscovered.
            gatt.discoverServices()
            val queue = ListenableQueue<BLEWriteModel>(LinkedList())
            queue.registerListener(object : ListenableQueue.EventListener<BLEWriteModel> {
                override fun onOffered(element: BLEWriteModel?, size: Int) {
                    // Starts sending only when the reported size is at most one. A command offered
                    // while another is pending is left for onPolledAndNext after send polls the
                    // current one.
                    if (size <= 1 && element != null) {
                        Thread {
                            send(element.bluetoothGatt, element.data)
                        }.start()
                    }
                }
                // Called after send's poll, and sends the command that is now next.
                override fun onPolledAndNext(element: BLEWriteModel?) {
                    if (element != null) {
                        Thread {
                            send(element.bluetoothGatt, element.data)
                        }.start()
                    }
                }
            })
            // Replaces any earlier queue for the same address.
            queueMap[gattAddress] = queue
        } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
            disconnect(gatt, gattAddress)
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        val address = gatt.device.address
        if(status == BluetoothGatt.GATT_SUCCESS) {
            val notifyCharacteristic = gatt.getService(BLEUUIDManager.SERVICE).getCharacteristic(BLEUUIDManager.NOTIFY)
            if(gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
                // The device sends notifications only once its configuration descriptor is written.
                notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))?.let { descriptor ->
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    gatt.writeDescriptor(descriptor)
                }
                // Posted once notifications are enabled locally, whether or not the descriptor was
                // found or its write started.
                bleState.postValue("connect $address")
            }else{
                disconnect(gatt, address)
            }
        } else {
            disconnect(gatt, address)
        }
    }
}
