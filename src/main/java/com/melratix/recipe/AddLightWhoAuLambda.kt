/*
 * Registers a light in two chained POSTs. The hub id goes to whoau, and if the reply is a 200
 * while page_5 is still displayed, its Data fields are merged into the same body, which then goes
 * to tail with the friendly name. A 200 from tail cancels registerTimer and fills registerProgress
 * to 100 in the finishProgress color; 500 ms later it toasts success, sets result 111 and finishes
 * the activity. A non-200 status or a Volley error from either call switches page 5 to its failure
 * look and toasts. Both requests send a bearer token, allow 20 seconds with zero retries, and go
 * through RecipeApplication.requestQueue.
 */
package com.melratix.recipe

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.core.content.ContextCompat
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

/**
 * Used as a no-argument function; invoking it only starts the chain, and every view, timer and
 * field it touches is reached through outer.outer.
 */
class AddLightWhoAuLambda(private val outer: AddLightObserver) : () -> Unit {

    /**
     * Returns as soon as the whoau request is queued; the rest of the flow runs later in the
     * Volley listeners below.
     */
    override fun invoke() {
        // This one object is captured by the whoau listener and later grown and re-sent as the
        // tail body, so it must not be rebuilt between the two calls.
        val requestBody = JSONObject()
        // Example: whoau gets {wifiId: hubId}; after a reply with Data {functionType: 1,
        // colorType: 3} and no electType, tail gets {wifiId, functionType: 1, friendlyName,
        // colorType: 3}.
        requestBody.put("wifiId", outer.outer.hubId)

        //先用whoau取得燈泡資訊
        val requestUrl = "https://api.lightcloud.example/prod/wifibulb/master-to-node/whoau"
        // The anonymous subclass exists only to add headers. Its success listener first checks
        // that the flipper still shows page_5; if the user has moved away, the reply is dropped
        // with no tail call and no view change.
        val jsonObjectRequest = object : JsonObjectRequest(Method.POST, requestUrl, requestBody,

                Response.Listener { responseBody ->
                    //目前畫面是否在狀態5,如果已經使用者按返回則不必繼續執行
                    if (outer.outer.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild == outer
                                    .outer.findViewById<ViewFlipper>(R.id.viewFlipper)
                                    .indexOfChild(outer.outer.findViewById<View>(R.id
                                            .page_5))) {
                        //成功收到燈泡資訊
                        if (responseBody.has("ResponseStatus") &&
                                responseBody.getInt("ResponseStatus") == 200) {
                            //處理燈泡資訊
                            val bulbInfo = responseBody.getJSONObject("Data")
                            //帶有functionType資訊
                            if (!bulbInfo.isNull("functionType")) {
                                // isNull is true both for a missing key and for JSON null, so
                                // functionType, like electType below, is copied only when Data
                                // holds a value.
                                requestBody.put("functionType", bulbInfo.getInt("functionType"))
                            }
                            //帶有electType資訊
                            if (!bulbInfo.isNull("electType")) {
                                // colorType, in contrast, is read with an unchecked getInt, so a
                                // Data without it makes getInt throw JSONException before the tail
                                // request is built.
                                requestBody.put("electType", bulbInfo.getInt("electType"))
                            }
                            //更新使用者填入的燈泡名稱
                            requestBody.put("friendlyName", outer.outer.friendlyName)
                            //保留此次返回值的燈泡顏色資訊,後續會打上tail
                            requestBody.put("colorType", bulbInfo.getInt("colorType"))

                            //送出不同燈泡對應的設定值
                            val requestUrl = "https://api.lightcloud.example/prod/wifibulb/master-to-node/tail"
                            // Only reached after whoau returned 200 while page_5 was shown; the
                            // body now also carries friendlyName from the activity and colorType
                            // from the reply.
                            val jsonObjectRequest = object : JsonObjectRequest(Method.POST, requestUrl, requestBody,

                                    Response.Listener { responseBody ->
                                        if (responseBody.has("ResponseStatus") &&
                                                responseBody.getInt("ResponseStatus") == 200) {
                                            //結束倒數計時
                                            outer.outer.registerTimer?.cancel()

                                            //直接將圓環進度設定為100%
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                // The two-argument setProgress that animates the
                                                // change exists only from API 24 (N) on, hence the
                                                // version check; older versions jump straight to
                                                // 100.
                                                outer.outer.findViewById<ProgressBar>(R.id.registerProgress)
                                                        .setProgress(100, true)

                                            } else {
                                                outer.outer.findViewById<ProgressBar>(R.id.registerProgress)
                                                        .progress = 100
                                            }

                                            //更新完成進度顯示特定顏色
                                            outer.outer.findViewById<ProgressBar>(R.id.registerProgress)
                                                    .progressDrawable.colorFilter = PorterDuffColorFilter(
                                                    ContextCompat.getColor(outer.outer, R.color.finishProgress),
                                                    PorterDuff.Mode.SRC_IN);

                                            //0.5s後執行返回
                                            outer.outer.baseTimer?.cancel()
                                            // Any earlier baseTimer is cancelled before being
                                            // replaced, so only this 500 ms timer can finish the
                                            // page; its 100 ms ticks are ignored.
                                            outer.outer.baseTimer = object : CountDownTimer(500, 100) {

                                                override fun onTick(millisUntilFinished: Long) {}

                                                // Same ending as AddLightSuccessTimer: toast with
                                                // the trimmed nameEdit text, which this success path
                                                // leaves intact, then result 111.
                                                override fun onFinish() {
                                                    //顯示燈泡註冊成功
                                                    Toast.makeText(outer.outer, String.format(outer.outer.getString(R
                                                            .string.toast_register_light_success), outer.outer.findViewById<EditText>
                                                    (R.id.nameEdit).text.trim()), Toast.LENGTH_SHORT).show()
                                                    //將結果回傳後結束本頁
                                                    outer.outer.setResult(111)
                                                    // setResult comes first so that 111 is the result
                                                    // the calling activity receives once this one
                                                    // finishes.
                                                    outer.outer.finish()
                                                }

                                            }.start()

                                        } else {
                                            // tail answered but without ResponseStatus 200: the
                                            // countdown is stopped and page 5 shows its failure
                                            // state, with title message_add_light_page_5_2, the
                                            // fail icon and an empty name field.
                                            outer.outer.registerTimer?.cancel()
                                            //隱藏透明過濾層
                                            outer.outer.findViewById<View>(R.id.back_5Filter).visibility = View
                                                    .GONE
                                            //顯示新標題文字
                                            outer.outer.findViewById<TextView>(R.id.registerTitle).text = outer.outer
                                                    .getString(R.string.message_add_light_page_5_2)
                                            //隱藏進度條
                                            outer.outer.findViewById<ProgressBar>(R.id.registerProgress).visibility = View
                                                    .GONE
                                            //顯示設定失敗圖示
                                            outer.outer.findViewById<ImageView>(R.id.registerFail).visibility = View
                                                    .VISIBLE
                                            //清除使用者填寫的名稱
                                            outer.outer.findViewById<EditText>(R.id.nameEdit).setText(null)
                                            // This path and both Volley error paths toast
                                            // toast_add_lighting_fail; only a non-200 whoau reply
                                            // uses toast_register_light_fail.
                                            Toast.makeText(outer.outer, outer.outer.getString(R.string
                                                    .toast_add_lighting_fail), Toast.LENGTH_SHORT).show()
                                        }
                                    },

                                    Response.ErrorListener {
                                        //隱藏透明過濾層
                                        outer.outer.findViewById<View>(R.id.back_5Filter).visibility = View
                                                .GONE
                                        //顯示新標題文字
                                        outer.outer.findViewById<TextView>(R.id.registerTitle).text = outer.outer
                                                .getString(R.string.message_add_light_page_5_2)
                                        //隱藏進度條
                                        outer.outer.findViewById<ProgressBar>(R.id.registerProgress).visibility = View
                                                .GONE
                                        //顯示設定失敗圖示
                                        outer.outer.findViewById<ImageView>(R.id.registerFail).visibility = View
                                                .VISIBLE
                                        //清除使用者填寫的名稱
                                        outer.outer.findViewById<EditText>(R.id.nameEdit).setText(null)
                                        // Volley errors on tail, including a timeout after the
                                        // single 20-second attempt, give the same failure view and
                                        // toast as a non-200 reply.
                                        Toast.makeText(outer.outer, outer.outer.getString(R.string
                                                .toast_add_lighting_fail), Toast.LENGTH_SHORT).show()
                                    }) {

                                // Volley calls this when it sends the request, so the token comes
                                // from the current cognitoUserSession at send time, not when the
                                // lambda ran.
                                override fun getHeaders(): Map<String, String> {
                                    val params = HashMap<String, String>()
                                    val cognitoAccessToken = RecipeApplication.cognitoUserSession.accessToken
                                    // The value is the access token's JWT after a literal Bearer
                                    // prefix; Content-Type is JSON to match the JSONObject body.
                                    params["Authorization"] = "Bearer ${cognitoAccessToken.jwtToken}"
                                    params["Content-Type"] = "application/json"
                                    return params
                                }
                            }

                            //設定請求可重試次數
                            jsonObjectRequest.retryPolicy = DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

                            //發送請求
                            RecipeApplication.requestQueue.add(jsonObjectRequest)
                        } else {
                            //隱藏透明過濾層
                            outer.outer.findViewById<View>(R.id.back_5Filter).visibility = View.GONE
                            //顯示新標題文字
                            outer.outer.findViewById<TextView>(R.id.registerTitle).text = outer.outer
                                    .getString(R.string.message_add_light_page_5_2)
                            //隱藏進度條
                            outer.outer.findViewById<ProgressBar>(R.id.registerProgress).visibility = View.GONE
                            //顯示設定失敗圖示
                            outer.outer.findViewById<ImageView>(R.id.registerFail).visibility = View.VISIBLE
                            //清除使用者填寫的名稱
                            outer.outer.findViewById<EditText>(R.id.nameEdit).setText(null)
                            // whoau replied without ResponseStatus 200 while page_5 was shown:
                            // page 5 switches to its failure state and no tail request is made.
                            Toast.makeText(outer.outer, outer.outer.getString(R.string.toast_register_light_fail),
                                    Toast.LENGTH_SHORT).show()
                        }
                    }
                },

                Response.ErrorListener {
                    //隱藏透明過濾層
                    outer.outer.findViewById<View>(R.id.back_5Filter).visibility = View.GONE
                    //顯示新標題文字
                    outer.outer.findViewById<TextView>(R.id.registerTitle).text = outer.outer
                            .getString(R.string.message_add_light_page_5_2)
                    //隱藏進度條
                    outer.outer.findViewById<ProgressBar>(R.id.registerProgress).visibility = View.GONE
                    //顯示設定失敗圖示
                    outer.outer.findViewById<ImageView>(R.id.registerFail).visibility = View.VISIBLE
                    //清除使用者填寫的名稱
                    outer.outer.findViewById<EditText>(R.id.nameEdit).setText(null)
                    // Volley errors on whoau run without the page_5 check, so the failure views
                    // are updated and the toast shown even if the user has left page 5.
                    Toast.makeText(outer.outer, outer.outer.getString(R.string.toast_add_lighting_fail),
                            Toast.LENGTH_SHORT).show()
                }) {

            // Same two headers as the tail request, also read at send time; the map is typed with
            // nullable values here.
            override fun getHeaders(): Map<String, String?> {
                val params = HashMap<String, String?>()
                val cognitoAccessToken = RecipeApplication.cognitoUserSession.accessToken
                params["Authorization"] = "Bearer ${cognitoAccessToken.jwtToken}"
                params["Content-Type"] = "application/json"
                return params
            }
        }

        //設定請求可重試次數
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        //發送請求
        RecipeApplication.requestQueue.add(jsonObjectRequest)

    }

}
