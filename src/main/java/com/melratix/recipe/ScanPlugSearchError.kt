package com.melratix.recipe

import com.android.volley.VolleyError

class ScanPlugSearchError(val lambda: ScanPlugLambda)
{
    /**
     * Receives plugs/search failures; the error is not acted on here.
     */
    fun onErrorResponse(response: VolleyError)
    {
    }
}
