package com.melratix.recipe

/**
 * One plug search started by the fan's ApplianceFanActivityStartScanPlugAction: its timer, its
 * request and their listeners reach the add-plug dialog through starter (startScan in the
 * PlugSearchResponseListener chain, which repeats the fan's PlugScanResponseListener chain unwired).
 */
class PlugScanner(val starter: ApplianceFanActivityStartScanPlugAction) {
    val startScan get() = starter
}
