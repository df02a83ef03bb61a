/*
 * Handles a failed device-list request by dismissing the fragment's progress indicator and showing
 * a short refresh-failed toast, with no retry and no database change.
 */
package com.melratix.recipe

import android.widget.Toast

import com.android.volley.Response
import com.android.volley.VolleyError

internal class DeviceStringErrorListener(private val action: MainFragmentAutoRefreshByServerAction) : Response.ErrorListener{
    override fun onErrorResponse(error: VolleyError?) {
        action.fragment.dismissInfinityProgress()
        Toast.makeText(action.fragment.mainActivity, action.fragment.mainActivity.getString(R.string.toast_refresh_auto_fail), Toast.LENGTH_SHORT).show()
    }
}
