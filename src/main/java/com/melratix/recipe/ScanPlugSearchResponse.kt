package com.melratix.recipe

class ScanPlugSearchResponse(val lambda: ScanPlugLambda)
{
    /**
     * Receives the plugs/search success body; nothing is done with it here.
     */
    fun onResponse(response: String)
    {
    }
}
