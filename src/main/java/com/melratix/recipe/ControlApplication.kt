package com.melratix.recipe

/**
 * Byte helpers that ChangeHubActivity's BLE scan uses to read a hub's advertisement.
 */
object ControlApplication {
    /** Logs each advertisement's raw payload when true. */
    var debugMode = false

    /** Two hex digits per byte, e.g. "0AFF"; "" for null. */
    fun getDataToHex(data: ByteArray?): String = data?.joinToString("") { String.format("%02X", it) } ?: ""

    /** Eight binary digits per byte, most significant bit first, e.g. 0x05 gives "00000101". */
    fun byteArrayToBinary(data: ByteArray): String = data.joinToString("") { byteArrayToBinary(it) }

    fun byteArrayToBinary(data: Byte): String = String.format("%8s", Integer.toBinaryString(data.toInt() and 0xFF)).replace(' ', '0')

    fun byteArrayOfInts(vararg ints: Int): ByteArray = ByteArray(ints.size) { ints[it].toByte() }
}
