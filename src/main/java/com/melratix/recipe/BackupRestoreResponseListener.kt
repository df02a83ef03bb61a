package com.melratix.recipe

import com.android.volley.Response
import com.melratix.recipe.manager.BLECommandManager
import com.melratix.recipe.model.BLEWriteModel
import org.json.JSONObject

/**
 * The backend has moved the old hub's settings to the new one: the new hub is asked to register
 * (CMD014). Its answer (CMD013) ends the change in ChangeHubOnCreateHandler's "hubRegister".
 */
class BackupRestoreResponseListener(private val handler: ChangeHubOnCreateHandler) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        handler.activity.bleCallbackManager.queueMap[handler.activity.bleAddress]?.offer(
            BLEWriteModel(handler.activity.bluetoothGattHashMap[handler.activity.bleAddress]!!, BLECommandManager.HUB_REGISTER)
        )
    }
}
