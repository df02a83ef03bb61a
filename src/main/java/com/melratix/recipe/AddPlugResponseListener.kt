/*
 * Handles a successful plug registration. It sets addFinish, shows a success toast, reloads
 * through refreshByServer and dismisses the dialog, without reading the response body.
 */
package com.melratix.recipe

import android.widget.Toast

import com.android.volley.Response

import org.json.JSONObject

class AddPlugResponseListener (private val owner: AddPlugRegisterLambda): Response.Listener<JSONObject>{
    override fun onResponse(response: JSONObject?) {
        owner.owner.owner.owner.owner.addFinish = true
        Toast.makeText(owner.owner.owner.owner.owner.getContext(), owner.owner.owner.owner.owner.getContext().getString(R.string.toast_add_plug_success), Toast.LENGTH_SHORT).show()
        owner.owner.owner.owner.owner.owner.refreshByServer()

        owner.owner.owner.owner.owner.addPlugDialog.dismiss()
    }

}
