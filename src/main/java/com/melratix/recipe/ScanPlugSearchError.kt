package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import com.android.volley.VolleyError

class ScanPlugSearchError(val lambda: ScanPlugLambda)
{
    /**
     * Receives plugs/search failures (and the countdown's end): the search is cancelled and the
     * refresh button offers to search again. Only while the progress bar shows, so a search
     * already ended or cancelled is not ended twice.
     */
    fun onErrorResponse(response: VolleyError)
    {
        if (lambda.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility == View.VISIBLE)
        {
            lambda.dialog.scanPlugTimer?.cancel()
            lambda.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE
            lambda.dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE
            lambda.dialog.cancelPlug()
            Toast.makeText(lambda.dialog.activity, lambda.dialog.activity.getString(R.string.toast_search_again_plug), Toast.LENGTH_SHORT).show()
        }
    }
}
