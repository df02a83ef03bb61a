/*
 * Acts on the server's answer to the group-name check. A ResponseStatus of 200 accepts the name:
 * progress is hidden and LightsGroupDetailActivity opens for a new group, marked by gdx -1 and an
 * empty gid, carrying the typed name. Any other answer clears and unfocuses the name field, hides
 * progress and maps the error message to a toast.
 */
package com.melratix.recipe

import android.content.Intent
import android.widget.EditText
import android.widget.Toast

import com.android.volley.Response

import org.json.JSONObject

class AddGroupResponseListener(private val check: AddGroupNameCheck) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        // response!! throws if Volley passes null; a reply without ResponseStatus takes the error
        // branch.
        if(response!!.has("ResponseStatus") && response.getInt("ResponseStatus") == 200){
            check.listener.dialog.home.dismissInfinityProgress()
            val deviceInfo = Intent(check.listener.context, LightsGroupDetailActivity::class.java)
            deviceInfo.putExtra("hdx", check.listener.dialog.home.mainHdx)
            deviceInfo.putExtra("gdx", -1)
            deviceInfo.putExtra("all", false)
            deviceInfo.putExtra("gid", "")
            deviceInfo.putExtra("groupName", check.friendlyName)
            // The activity is started from the fragment, so the result returns to the fragment
            // with request code 0.
            check.listener.dialog.home.startActivityForResult(deviceInfo, 0)
            check.listener.dialog.addGroupDialog.dismiss()

        } else {
            check.listener.dialog.findViewById<EditText>(R.id.groupNameEdit).text = null
            if(check.listener.dialog.findViewById<EditText>(R.id.groupNameEdit).hasFocus()) check.listener.dialog.findViewById<EditText>(R.id.groupNameEdit).clearFocus()
            check.listener.dialog.home.dismissInfinityProgress()
            //예외처리
            if(response.has("errorMessage")){
                // "Exist" selects the duplicate-name toast and "not allows" the unavailable-name
                // toast; any other message shows nothing, and the dialog stays open.
                val error = response["errorMessage"].toString()
                if (error.contains("Exist")){
                    Toast.makeText(check.listener.context, check.listener.dialog.home.mainActivity.getString(R.string.message_error_overlap_name), Toast.LENGTH_SHORT).show()
                    return
                }
            }
            if(response.has("errorMessage")){
                val error = response["errorMessage"].toString()
                if (error.contains("not allows")){
                    Toast.makeText(check.listener.context, check.listener.dialog.home.mainActivity.getString(R.string.message_error_not_available_name), Toast.LENGTH_SHORT).show()
                    return
                }
            }
        }
    }
}
