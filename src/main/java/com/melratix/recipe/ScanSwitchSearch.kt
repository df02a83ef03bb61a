package com.melratix.recipe

import org.json.JSONObject

/**
 * One switch search of the add-switch dialog: the action that started it and the allocation body
 * ({"allocated": {"groupId": gid}}) that the found switch's data is added to for its registration.
 */
class ScanSwitchSearch(val action: StartScanSwitchAction, val allocatedJsonObject: JSONObject)
