package com.melratix.recipe

import android.os.Build
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

/**
 * 플러그 검색 요청 후 진행 상태를 표시하는 카운트다운 타이머
 */

@Suppress("DEPRECATION")
internal class StartScanPlugTimer(
    private val request: StartScanPlugRequest,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {

    /**
     * 틱마다 호출
     * @param millisUntilFinished 잔여 시간 (밀리초)
     */
    override fun onTick(millisUntilFinished: Long) {
        // 25000ms 중 경과한 비율(%)로 진행률 표시
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            // Assumes a 25000 ms timer: 250 ms per percent, so 15000 ms left gives
            // (25000-15000)/250 = 40.
            request.starter.dialog.findViewById<ProgressBar>(R.id.plugProgress).setProgress(
                ((25000 - millisUntilFinished.toInt()) / 250),
                true
            )
        else
            request.starter.dialog.findViewById<ProgressBar>(R.id.plugProgress).progress =
                ((25000 - millisUntilFinished.toInt()) / 250)
    }

    /**
     * 시간 완료되었을 때 처리
     */
    override fun onFinish() {
        // Jumps to 100 because the last tick can land before the full duration has passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            // The animated setProgress overload exists only from API 24 (N), hence the version
            // check.
            request.starter.dialog.findViewById<ProgressBar>(R.id.plugProgress).setProgress(100, true)
        else
            request.starter.dialog.findViewById<ProgressBar>(R.id.plugProgress).progress = 100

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
            request.starter.dialog.activity, request.starter.dialog.activity.getString(R.string.toast_search_again_plug), Toast.LENGTH_SHORT
        ).show()
    }
}
