package com.melratix.recipe.application

import android.app.Application
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.amazonaws.regions.Regions
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.melratix.recipe.Constant
import com.melratix.recipe.ControlApi
import com.melratix.recipe.JsonObjectConverterFactory
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Retrofit

class RecipeApplication : Application(), LifecycleObserver {
    /** Answers of the widget's server calls: done with the HTTP status and body, offline when none came or it failed. */
    interface CallBackGetServerDevice { fun done(responseCode: Int, response: String); fun offline(responseCode: Int, response: String) }
    interface CallBackGetServerGroup { fun done(responseCode: Int, response: String); fun offline(responseCode: Int, response: String) }
    interface CallBackPutServerDevice { fun done(responseCode: Int, response: String); fun offline(responseCode: Int, response: String) }
    interface CallBackPutServerGroup { fun done(responseCode: Int, response: String); fun offline(responseCode: Int, response: String) }
    interface CallBackPostServerDevice { fun done(responseCode: Int, response: String); fun offline(responseCode: Int, response: String) }
    interface CallBackSignOn { fun done(responseCode: Int, response: String); fun offline(responseCode: Int, response: String) }

    // 어플리케이션 정보
    companion object {
        /**
         * Set in onCreate. Reading it or calling refreshToken before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var context: Context // 시스템 컨택스트
        lateinit var cognitoUserPool: CognitoUserPool // AWS 유저풀 정보
        /**
         * Assigned only by a successful refreshToken, so reading it before one succeeds throws.
         */
        lateinit var cognitoUserSession: CognitoUserSession // AWS 유저 세션 정보



        /**
         * Loads the session for the id saved under "id" and then calls response. A missing or
         * blank id skips Cognito and calls response at once.
         */
        fun refreshToken(response: () -> Unit) {
            val sharedSignUpInfoPreference = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            val cognitoId = sharedSignUpInfoPreference?.getString("id", "")
            if (cognitoId == null || cognitoId == "") {
                response.invoke()
                return
            }
            // The handler runs in the background, so response may be invoked off the calling
            // thread.
            cognitoUserPool.getUser(cognitoId).getSessionInBackground(object : AuthenticationHandler {
                override fun onSuccess(userSession: CognitoUserSession?, newDevice: CognitoDevice?) {
                    if (userSession != null) {
                        cognitoUserSession = userSession
                    }
                    response.invoke()
                }

                // Asked to sign in again (the stored tokens expired): callers continue, as on failure.
                override fun getAuthenticationDetails(authenticationContinuation: AuthenticationContinuation, userId: String) {
                    response.invoke()
                }
                override fun authenticationChallenge(continuation: ChallengeContinuation) {
                }
                override fun getMFACode(continuation: MultiFactorAuthenticationContinuation) {
                }

                // Failure still calls response so callers continue, and cognitoUserSession keeps
                // its previous value.
                override fun onFailure(exception: Exception) {
                    response.invoke()
                }
            })
        }

        /** The user's devices (GET /prod/users/devices); type names which ("all"). */
        fun getServerDevice(type: String, callBack: CallBackGetServerDevice) =
            serverCall(Request.Method.GET, "/prod/users/devices", null, callBack::done, callBack::offline)

        /** The user's light groups (GET /prod/users/groups). */
        fun getServerGroup(callBack: CallBackGetServerGroup) =
            serverCall(Request.Method.GET, "/prod/users/groups", null, callBack::done, callBack::offline)

        /** Controls for a group (PUT /prod/groups/{gid}/control). */
        fun putServerGroup(gid: String, controls: JSONArray, callBack: CallBackPutServerGroup) =
            serverCall(Request.Method.PUT, "/prod/groups/$gid/control", JSONObject().put("controls", controls), callBack::done, callBack::offline)

        /** Controls for an appliance (PUT /prod/ir-devices/{did}). */
        fun putServerDevice(did: String, controls: JSONArray, callBack: CallBackPutServerDevice) =
            serverCall(Request.Method.PUT, "/prod/ir-devices/$did", JSONObject().put("controls", controls), callBack::done, callBack::offline)

        /** A device's record for the user's device list (POST /prod/users/devices). */
        fun postServerDevice(params: JSONObject, callBack: CallBackPostServerDevice) =
            serverCall(Request.Method.POST, "/prod/users/devices", params, callBack::done, callBack::offline)

        /** Signs on again with the saved id: done with a fresh session, offline when the pool refuses. */
        fun putSignOn(callBack: CallBackSignOn) {
            val cognitoId = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getString("id", "") ?: ""
            cognitoUserPool.getUser(cognitoId).getSessionInBackground(object : AuthenticationHandler {
                override fun onSuccess(userSession: CognitoUserSession?, newDevice: CognitoDevice?) {
                    if (userSession != null) cognitoUserSession = userSession
                    callBack.done(200, "")
                }
                override fun getAuthenticationDetails(authenticationContinuation: AuthenticationContinuation, userId: String) {
                    callBack.offline(401, "")
                }
                override fun authenticationChallenge(continuation: ChallengeContinuation) {}
                override fun getMFACode(continuation: MultiFactorAuthenticationContinuation) {}
                override fun onFailure(exception: Exception) = callBack.offline(401, exception.message ?: "")
            })
        }

        /** The one request queue that all calls share, made on first use: each queue runs threads that are never stopped. */
        val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(context) }

        /** One call with the session's token and the screens' headers, sent once with a 20 s timeout. */
        private fun serverCall(method: Int, path: String, body: JSONObject?, done: (Int, String) -> Unit, offline: (Int, String) -> Unit) {
            var responseCode = 0
            val request = object : StringRequest(method, "https://api.backend.example$path",
                Response.Listener { done(responseCode, it) },
                Response.ErrorListener { offline(it.networkResponse?.statusCode ?: 0, it.networkResponse?.data?.toString(Charsets.UTF_8) ?: "") }) {
                override fun getHeaders(): MutableMap<String, String> =
                    hashMapOf("Authorization" to "Bearer " + cognitoUserSession.accessToken.jwtToken, "Content-Type" to "application/json")
                override fun getBodyContentType() = "application/json"
                override fun getBody(): ByteArray? = body?.toString()?.toByteArray(Charsets.UTF_8)
                override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                    responseCode = response.statusCode
                    return Response.success(String(response.data, Charsets.UTF_8), HttpHeaderParser.parseCacheHeaders(response))
                }
            }
            request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            requestQueue.add(request)
        }

        /**
         * The control API of the appliance screens, built on first use. Its answers are handed to
         * their callbacks on the main thread.
         */
        val controlApi: ControlApi by lazy {
            Retrofit.Builder()
                .baseUrl(Constant.URL_BASE)
                .addConverterFactory(JsonObjectConverterFactory)
                .callbackExecutor(ContextCompat.getMainExecutor(context))
                .build()
                .create(ControlApi::class.java)
        }

        // 펌웨어 관련
        var firmwareUpdate = false
        var firmwareUpdateTryCount: Int = 6
        var firmwareVersion: String = ""

        // 배경화면 여부
        var isBackground = false
    }

    override fun onCreate() {
        super.onCreate()
        // Must come first, because the companion context is used by refreshToken.
        context = applicationContext
        // With these literals, only the second branch runs, so the live pool is always created.
        if("PROD" == "DEV"){
            // 개발 중일 경우 Crashlyltics 비활성화
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
            // 개발 중일 경우 사용자 풀 생성
            cognitoUserPool = CognitoUserPool(this, "YOUR_DEV_USER_POOL_ID", "YOUR_DEV_CLIENT_ID", "YOUR_DEV_CLIENT_SECRET", Regions.AP_NORTHEAST_2)
        }else if("PROD" == "STAGE" || "PROD" == "PROD"){
            // 라이브 환경일 경우 Crashlyltics 활성화
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
            // 라이브 환경에서 사용할 사용자 풀 생성
            cognitoUserPool = CognitoUserPool(this, "YOUR_PROD_USER_POOL_ID", "YOUR_PROD_CLIENT_ID", "YOUR_PROD_CLIENT_SECRET", Regions.AP_NORTHEAST_2)
        }

        // 배경화면 관련 리스너 등록
        val lifecycle = ProcessLifecycleOwner.get()
        // Observes the whole process rather than one activity, so isBackground flips only when the
        // app as a whole leaves or enters the foreground.
        lifecycle.lifecycle.addObserver(this)
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private fun foreground() {
        // 화면에 어플리케이션 진입
        isBackground = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private fun background() {
        // 화면에 어플리케이션 탈출
        isBackground = true
    }
}
