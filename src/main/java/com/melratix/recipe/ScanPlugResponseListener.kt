/*
 * Handles a successful scan. It stops the countdown, hides the progress bar, shows the infinity
 * progress and hands an AddPlugRegisterLambda holding the raw response to
 * RecipeApplication.refreshToken.
 */
package com.melratix.recipe

import android.widget.ProgressBar

import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication

class ScanPlugResponseListener  (val owner: ScanPlugRequestHolder) : Response.Listener<String> {
    override fun onResponse(response: String?) {
        owner.owner.owner.scanPlugTimer?.cancel()
        owner.owner.owner.findViewById<ProgressBar>(R.id.plugProgress).visibility = ProgressBar.GONE

        owner.owner.owner.owner.showInfinityProgress()

        RecipeApplication.refreshToken(AddPlugRegisterLambda(this, response))
    }
}
