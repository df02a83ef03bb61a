package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

internal class PlugAddActionErrorListener(private val action: PlugAddAction): Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        // The refresh control is shown and the search cancelled for every error, before the error
        // type is checked.
        this.action.responseListener.scanner.starter.dialog.apply {
            // refresh when network occur in here
            findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE

            // cancel plug
            cancelPlug()

            // A timeout still refreshes from the server and closes the dialog, but with the
            // register-failure message.
            when (error) {
                is TimeoutError -> {
                    // alert to user
                    Toast.makeText(activity, activity.getString(R.string.toast_register_plug_fail), Toast.LENGTH_SHORT).show()

                    // refresh by server
                    activity.refreshByServer()

                    // dismiss plug dialog
                    addPlugDialog.dismiss()
                }

                else -> {
                    // check if appliance is not is appliance list
                    error!!.networkResponse?.let {
                        // Empty or missing bodies fall through to the generic failure path below.
                        if (it.data.isNotEmpty()) {
                            // get error message
                            val message = String(error.networkResponse!!.data, Charsets.UTF_8)

                            // when appliance was not found
                            if (message.contains("not found")) {
                                // When the appliance is gone, the whole activity finishes instead
                                // of refreshing.
                                addPlugDialog.dismiss()
                                activity.run {
                                    dismissInfinityProgress()
                                    Toast.makeText(activity, getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                                    finish()
                                }
                                // Returns early so the generic toast and refresh below are skipped.
                                return
                            }
                        }
                    }

                    // alert to user
                    Toast.makeText(activity, activity.getString(R.string.toast_add_plug_fail), Toast.LENGTH_SHORT).show()

                    // refresh by server
                    activity.refreshByServer()

                    // dismiss plug dialog
                    addPlugDialog.dismiss()
                }
            }
        }
    }
}
