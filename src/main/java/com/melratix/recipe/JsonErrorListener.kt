/*
 * Handles any Volley failure of the request by hiding the infinite progress indicator and showing
 * a short refresh-failed toast on the activity reached through outer.outer.outer.outer.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError

internal class JsonErrorListener(private val outer: GroupStringRequestListener<*>) : Response.ErrorListener {

    override fun onErrorResponse(e: VolleyError) {
        outer.outer.outer.outer.dismissInfinityProgress()

        Toast.makeText(outer.outer.outer.outer.mainActivity, outer.outer.outer.outer.mainActivity!!.getString(R.string.toast_refresh_home_fail),
                Toast.LENGTH_SHORT).show()
    }
}
