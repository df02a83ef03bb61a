/*
 * Volley error listener that receives request errors and takes no action on them.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.VolleyError

internal object CancelBlindErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
    }
}
