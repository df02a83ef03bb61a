package com.melratix.recipe

import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class LightDetailActivity{


    /**
     * A function object, so the scan start can be passed wherever a () -> Unit callback is taken.
     */
    class StartScanSwitch(private val dialog: AddSwitchDialog): ()->Unit{

        override fun invoke(){
            // Hidden while requests run; the error paths make it visible again so the user can
            // retry.
            dialog.findViewById<LinearLayout>(R.id.refresh).visibility=View.GONE
            val allocated: JSONObject= JSONObject()

            // Exactly one key is sent, hubId for a hub or nodeId otherwise, chosen by
            // dialog.activity.hub.
            if(dialog.activity.hub){
                allocated.put("hubId", dialog.activity.deviceModel.hid)

            }else{
                allocated.put("nodeId", dialog.activity.deviceModel.did)

            }

            val jsonParams:JSONObject= JSONObject()
            jsonParams.put("allocated", allocated)
            // Register the switch, then search for it once registration succeeds.
            val postRequest =object: EnterSwitchRequest( 2, "https://api.lighting.example/prod/switches/enter", jsonParams,
                    Response.Listener<JSONObject> { response ->

                        dialog.activity.dismissInfinityProgress()

                        // If the dialog was cancelled while registration was in flight, stop here
                        // so no progress bar, timer or search starts for an abandoned scan.
                        if(dialog.cancelingSwitch)
                            return@Listener
                        // setProgress(int, boolean) exists only from API 24 (N); older versions
                        // use the one-argument form.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                            dialog.findViewById<ProgressBar>(R.id.switchProgress).setProgress(0,false)
                        }else{
                            dialog.findViewById<ProgressBar>(R.id.switchProgress).setProgress(0)
                        }
                        dialog.findViewById<ProgressBar>(R.id.switchProgress).visibility = View.VISIBLE

                        // Cancel any earlier countdown first so only one timer drives the progress
                        // bar at a time.
                        dialog.scanSwitchTimer?.cancel()
                        //25 seconds
                        dialog.scanSwitchTimer=ScanSwitchTimer(25000,100).start()

                        // Reuses the same jsonParams as registration, so the search targets the
                        // same hub or node.
                        var postRequest = object : SearchSwitchRequest( 1, "https://api.lighting.example/prod/switches/search", jsonParams,
                                Response.Listener<JSONObject> { response ->
                                    dialog.SearchResponseListener().invoke(response)
                                },
                                Response.ErrorListener {
                                    // handle error
                                    if(dialog.findViewById<ProgressBar>(R.id.switchProgress).visibility == View.VISIBLE){
                                        dialog.scanSwitchTimer?.cancel()
                                        dialog.findViewById<ProgressBar>(R.id.switchProgress).visibility = View.GONE
                                        dialog.findViewById<LinearLayout>(R.id.refresh).visibility=View.VISIBLE
                                        dialog.cancelSwitch()

                                        Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_search_again_switch), Toast.LENGTH_SHORT).show()
                                    }
                                }) {


                        }
                        // One attempt with a 20 s timeout and 0 retries, so the backoff multiplier
                        // never applies; the 25 s timer outlasts this timeout.
                        postRequest.retryPolicy = DefaultRetryPolicy(
                                20000,
                                0,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                        // Add the request to the RequestQueue.
                        Volley.newRequestQueue(dialog.activity).add(postRequest)
                    },
                    Response.ErrorListener {
                        // handle error
                        dialog.findViewById<LinearLayout>(R.id.refresh).visibility=View.VISIBLE
                        dialog.cancelSwitch()

                        // A TimeoutError carries no response body, so it gets the generic failure
                        // handling without any body check.
                        if(it is TimeoutError){
                            Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_register_switch_fail), Toast.LENGTH_SHORT).show()
                            dialog.activity.refreshByServer()
                            dialog.addSwitchDialog.dismiss()
                        }else{
                            // A body containing "not found" closes the whole activity instead of
                            // just the dialog.
                            if(it.networkResponse != null && it.networkResponse.data.isNotEmpty()){
                                var errmsg=it.networkResponse.data.toString(charset = Charsets.UTF_8)
                                if(errmsg.contains("not found")){
                                    dialog.activity.dismissInfinityProgress()
                                    Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_not_found_lighting), Toast.LENGTH_SHORT).show()
                                    dialog.activity.finish()
                                    return@ErrorListener
                                }
                            }
                            Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_register_switch_fail), Toast.LENGTH_SHORT).show()
                            dialog.activity.refreshByServer()
                            dialog.addSwitchDialog.dismiss()
                        }
                    }){
            }

            postRequest.retryPolicy = DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
// Add the request to the RequestQueue.
            Volley.newRequestQueue(dialog.activity).add(postRequest)
        }
    }

    class DeleteConfirmRequest(val owner: DeleteConfirm, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener?) :StringRequest(method,url,listener,errorListener){

        override fun getHeaders(): MutableMap<String, String> {

            var headers: MutableMap<String,String> = HashMap<String, String>()

            // The token is read on each getHeaders call, so the request uses whatever session is
            // current when headers are built.
            val accessToken = RecipeApplication.cognitoUserSession.accessToken
            val token=accessToken.jwtToken


            headers.put("Authorization","Bearer "+token)
            headers.put("Content-Type","application/json")


            return headers
        }

        override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
            try {
                // Always decodes as UTF-8, whatever charset the Content-Type header names.
                val jsonString = String(
                        response.data,
                        Charset.forName("UTF-8")
                )
                // Cache entry comes from the response's own headers.
                return Response.success(
                        jsonString,
                        HttpHeaderParser.parseCacheHeaders(response)
                )
            } catch (uee: UnsupportedEncodingException) {
                return super.parseNetworkResponse(response)
            }

        }
    }

    class DeleteDialogClickListener(private val dialog: DeleteDialog): View.OnClickListener{
        override fun onClick(view: View){
            dialog.deleteDialog.dismiss()
        }
    }

    class DeleteResponseRequest(val owner: DeleteResponseHandler, private val savedResponse: String, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener?) :StringRequest(method,url,listener,errorListener){


    override fun getHeaders(): MutableMap<String, String> {

        var headers: MutableMap<String,String> = HashMap<String, String>()

        // The token is read on each getHeaders call, so the request uses whatever session is
        // current when headers are built.
        val accessToken = RecipeApplication.cognitoUserSession.accessToken
        val token=accessToken.jwtToken


        headers.put("Authorization","Bearer "+token)
        headers.put("Content-Type","application/json")


        return headers
    }

        override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
            try {
                // Always decodes as UTF-8, whatever charset the Content-Type header names.
                val jsonString = String(
                        response.data,
                        Charset.forName("UTF-8")
                )
                return Response.success(
                        jsonString,
                        HttpHeaderParser.parseCacheHeaders(response)
                )
            } catch (uee: UnsupportedEncodingException) {
                return super.parseNetworkResponse(response)
            }

        }


}
}
