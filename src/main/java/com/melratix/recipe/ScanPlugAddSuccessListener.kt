/*
 * Handles a successful plug registration. It sets addFinish on the dialog first, then shows a
 * success toast, reloads the activity from the server and closes the dialog; the response body
 * itself is never read.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response

import org.json.JSONObject

internal class ScanPlugAddSuccessListener(
    private val action: StartScanPlugRefreshAction
) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject?) {
        // dialog에 추가완료했다고 표시
        action.listener.request.starter.dialog.addFinish = true
        // 메시지 출력
        Toast.makeText(
            action.listener.request.starter.dialog.context,
            action.listener.request.starter.dialog.context.getString(R.string.toast_add_plug_success),
            Toast.LENGTH_SHORT
        ).show()
        // 서버 정보로 화면 갱신
        action.listener.request.starter.dialog.activity.refreshByServer()
        // 다이얼로그 닫음
        action.listener.request.starter.dialog.addPlugDialog.dismiss()
    }
}
