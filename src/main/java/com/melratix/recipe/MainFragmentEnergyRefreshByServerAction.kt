/*
 * Starts a device refresh by queuing a GET request. Its string response goes to
 * MainFragmentEnergyRefreshByServer1DeviceStringRequest2 and its errors go to
 * MainFragmentEnergyDeviceErrorListener, and both receive this action to reach the shared
 * MainFragmentEnergy.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication

/**
 * 從伺服器重新請求裝置資料，並同步至本機資料庫
 */
internal class MainFragmentEnergyRefreshByServerAction(val energy: MainFragmentEnergy) :
    () -> Unit {
    val parent get() = energy
    /**
     * Each call builds and queues a fresh request. The policy below allows one attempt of at most
     * 20000 ms, since retries are 0.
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
        stringRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The request goes to the app's one request queue.
        RecipeApplication.requestQueue.add(stringRequest)
    }

}
