package com.melratix.recipe

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * 플러그 검색 요청 클래스
 * @param 	method		요청 HTTP 메서드
 * @param 	url			요청할 URL
 * @param 	listener	응답 처리 리스너
 * @param 	errorListener 에러처리 리스너
 */
internal class StartScanPlugSearchRequest
    (
	private val request: StartScanPlugRequest,
    method: Int,
    url: String,
    listener:  Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(method, url, listener, errorListener) {

	/**
	 * 헤더에 토큰 설정
	 */
	override fun getHeaders(): MutableMap<String, String> {
		// Built fresh each call, so the Authorization header carries the session token current at
		// send time.
		val headerMap = HashMap<String, String>()
        headerMap.put(
            "Authorization",
            "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
        )
        headerMap.put("Content-Type", "application/json")
        return headerMap
	}

	/**
	 * 응답 데이터를 UTF-8 문자열로 변환
	 */
	override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
        // Always decodes as UTF-8, ignoring the response charset; a null response throws.
        return try {
            val jsonString = String(
                response!!.data,
                Charset.forName("UTF-8")
            )
            Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            super.parseNetworkResponse(response)
        }
    }
}
