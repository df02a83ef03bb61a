package com.melratix.recipe

import org.json.JSONObject

/**
 * The search step of a wall-switch scan: the scan that started it (and so its dialog) and the
 * request body naming the hub or light, which registration fills with the switch found.
 */
class ScanSwitchHandler(val action: LightDetailActivity.StartScanSwitch, val allocatedJsonObject: JSONObject)
