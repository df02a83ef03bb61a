/*
 * Takes Volley failures and does nothing with them.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.VolleyError

internal object UpdatableErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {

    }
}
