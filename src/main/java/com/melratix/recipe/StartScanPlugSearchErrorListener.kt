/*
 * Handles a failed plug-search request by stopping the timer, swapping the progress bar for the
 * refresh button, cancelling the search on the server and prompting a new search.
 */
package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.VolleyError

internal class StartScanPlugSearchErrorListener(
    private val request: StartScanPlugRequest
) : Response.ErrorListener {

    /**
     * 플러그 검색 요청 실패 시 호출
     */
    override fun onErrorResponse(e: VolleyError?) {
        // This runs only while the progress bar is still visible. Once the timer's onFinish or the
        // success listener has hidden it, a late error does nothing, so cancelPlug and the toast
        // are not repeated.
        if (request.starter.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility == View.VISIBLE) {
            // 카운팅 타이머 종료 처리
            request.starter.dialog.scanPlugTimer?.cancel()
            // 프로그레스바 감추기
            request.starter.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE
            // 재검색 버튼 보이기
            request.starter.dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE

            // 플러그 검색 취소 호출
            request.starter.dialog.cancelPlug()

            // 토스트 메시지 표시
            Toast.makeText(
                request.starter.dialog.activity,
                request.starter.dialog.activity.getString(R.string.toast_search_again_plug),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
