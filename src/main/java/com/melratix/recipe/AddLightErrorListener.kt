/*
 * Shows the add-light failure state when the Volley request errors: it hides the waiting overlay
 * and progress bar, shows the failure view and title, clears the typed name so it must be entered
 * again, and shows a short toast.
 */
package com.melratix.recipe

import android.view.View
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.VolleyError

import kotlinx.android.synthetic.main.activity_add_light.*

internal class AddLightErrorListener(
    val outer: AddLightActivity
): Response.ErrorListener {

    override fun onErrorResponse(e: VolleyError) {
        outer.back_5Filter.visibility = View.GONE
        outer.registerTitle.text = outer.getString(R.string.message_add_light_page_5_2)

        outer.registerProgress.visibility = View.GONE
        outer.registerFail.visibility = View.VISIBLE

        outer.nameEdit.text = null

        Toast.makeText(outer, outer.getString(R.string.toast_add_lighting_fail), Toast.LENGTH_SHORT).show()
    }
}
