package com.melratix.recipe

import android.view.View
import android.widget.ProgressBar

import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication

internal class StartScanPlugSearchListener(
    val request: StartScanPlugRequest
) : Response.Listener<String> {

    /**
     * 플러그 검색 성공 시 호출
     */
    override fun onResponse(response: String?) {
        // Cancelled first, so onFinish cannot later hide the result and cancel a search that
        // already found a plug.
        request.starter.dialog.scanPlugTimer?.cancel()
        // 프로그레스바 감추기
        request.starter.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE

        // 토큰 갱신 후 검색된 플러그 등록 요청
        request.starter.dialog.activity.showInfinityProgress()
        // Registration is built in ScanPlugRefreshAction and handed to refreshToken instead of
        // being sent here.
        RecipeApplication.refreshToken(StartScanPlugRefreshAction(this, response))
    }
}
