package com.melratix.recipe

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * 從伺服器重新請求裝置資料，並同步至本機資料庫
 */
internal class MainFragmentEnergyRefreshByServerAction(val energy: MainFragmentEnergy) :
    () -> Unit {
    val parent get() = energy
    /**
     * Fetches the device list with GET. Both listeners report back through this action, which
     * keeps the fragment in energy.
     */
    override fun invoke() {
        val stringRequest = DeviceStringRequest(
            this,
            Request.Method.GET,
            "https://api.vendor.example/prod/users/devices",
            MainFragmentEnergyRefreshByServer1DeviceStringRequest2(this),
            MainFragmentEnergyDeviceErrorListener(this)
        )
        //超時與重試
        stringRequest.retryPolicy = DefaultRetryPolicy(20000, 0, 1f)
        // A single request queue is shared across calls.
        queueFor(energy.mainActivity).add(stringRequest)
    }

    private companion object {
        private var queue: RequestQueue? = null

        @Synchronized
        private fun queueFor(context: Context): RequestQueue =
            queue ?: Volley.newRequestQueue(context.applicationContext).also { queue = it }
    }
}
