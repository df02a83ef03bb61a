/*
 * Handles a failed scan request. It stops the timer, swaps the progress bar for the refresh
 * control, cancels the plug search and asks the user to try again.
 */
package com.melratix.recipe

import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.VolleyError

class ScanPlugErrorListener  (private val owner: ScanPlugRequestHolder) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError?) {
        // A visible bar means the scan is still running. Once the timer or a success has hidden
        // it, the error is ignored, so no second cancel or toast occurs.
        if (owner.owner.owner.findViewById<ProgressBar>(R.id.plugProgress).visibility == ProgressBar.VISIBLE) {
            owner.owner.owner.scanPlugTimer?.cancel()

            owner.owner.owner.findViewById<ProgressBar>(R.id.plugProgress).visibility = ProgressBar.GONE
            owner.owner.owner.findViewById<LinearLayout>(R.id.refresh).visibility = LinearLayout.VISIBLE
            owner.owner.owner.cancelPlug()

            Toast.makeText(owner.owner.owner.owner, owner.owner.owner.owner.getString(R.string.toast_search_again_plug), Toast.LENGTH_SHORT).show()
        }
    }
}
