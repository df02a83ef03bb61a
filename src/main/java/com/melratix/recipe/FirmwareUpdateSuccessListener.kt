/*
 * A single stateless listener that ignores every successful response body.
 */
package com.melratix.recipe

import com.android.volley.Response

internal object FirmwareUpdateSuccessListener : Response.Listener<String> {
    override fun onResponse(response: String) {
    }

}
