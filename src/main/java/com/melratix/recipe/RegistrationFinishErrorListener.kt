/*
 * Volley error listener that drops every error it receives without acting on it.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.VolleyError

internal object RegistrationFinishErrorListener : Response.ErrorListener {

    override fun onErrorResponse(e: VolleyError?) {
    }

}
