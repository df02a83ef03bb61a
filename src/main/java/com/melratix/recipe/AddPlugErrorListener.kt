/*
 * Handles a failed plug-registration POST by restoring the refresh control, cancelling the plug
 * search and picking a toast from the error. It reaches the dialog and the screen behind it
 * through the owner chain of AddPlugRegisterLambda. Every branch dismisses addPlugDialog. Only a
 * body containing "not found" also closes the screen; the other branches reload it through
 * refreshByServer.
 */
package com.melratix.recipe

import android.widget.LinearLayout
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

import kotlin.text.Charsets

class AddPlugErrorListener (private val owner: AddPlugRegisterLambda): Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        // These two steps run before any branch, so every failure shows refresh and cancels the
        // search.
        owner.owner.owner.owner.owner.findViewById<LinearLayout>(R.id.refresh).visibility = LinearLayout.VISIBLE
        owner.owner.owner.owner.owner.cancelPlug()

        // The request has a 20 s timeout and no retries, so a slow server lands here as
        // TimeoutError and gets the register-fail message.
        if (error is TimeoutError)
        {
            Toast.makeText(owner.owner.owner.owner.owner.owner, owner.owner.owner.owner.owner.owner.getString(R.string.toast_register_plug_fail), Toast.LENGTH_SHORT).show()
            owner.owner.owner.owner.owner.owner.refreshByServer()

            owner.owner.owner.owner.owner.addPlugDialog.dismiss()
        }
        else if (error.networkResponse == null || error.networkResponse.data.isEmpty()) {
            Toast.makeText(owner.owner.owner.owner.owner.owner, owner.owner.owner.owner.owner.owner.getString(R.string.toast_add_plug_fail), Toast.LENGTH_SHORT).show()
            owner.owner.owner.owner.owner.owner.refreshByServer()

            owner.owner.owner.owner.owner.addPlugDialog.dismiss()
        }
        else {
            val errorMessage : String = error.networkResponse.data.toString(Charsets.UTF_8)
            // This is a plain, case-sensitive substring test on the UTF-8 body, so "Not Found"
            // falls through to the generic branch.
            if (errorMessage.contains("not found")) {
                owner.owner.owner.owner.owner.owner.dismissInfinityProgress()

                Toast.makeText(owner.owner.owner.owner.owner.owner, owner.owner.owner.owner.owner.owner.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                owner.owner.owner.owner.owner.addPlugDialog.dismiss()
                owner.owner.owner.owner.owner.owner.finish()
            }
            else {
                    Toast.makeText(owner.owner.owner.owner.owner.owner, owner.owner.owner.owner.owner.owner.getString(R.string.toast_add_plug_fail), Toast.LENGTH_SHORT).show()
                owner.owner.owner.owner.owner.owner.refreshByServer()

                owner.owner.owner.owner.owner.addPlugDialog.dismiss()
            }
        }
    }
}
