/*
 * Handles a failed plug registration request. It first shows the refresh button and asks the
 * dialog to cancel the plug search, then picks an outcome by error kind. A timeout or a generic
 * error shows a failure toast, reloads the screen from the server and closes the dialog. An error
 * body containing "not found" hides the progress overlay and finishes the activity.
 */
package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

internal class ScanPlugAddErrorListener(
    private val action: StartScanPlugRefreshAction
) : Response.ErrorListener {

    override fun onErrorResponse(e: VolleyError?) {
        // 재검색 버튼 보이기
        action.listener.request.starter.dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE

        // 플러그 검색 취소
        action.listener.request.starter.dialog.cancelPlug()

        if (e is TimeoutError) {
            Toast.makeText(
                action.listener.request.starter.dialog.activity,
                action.listener.request.starter.dialog.activity.getString(R.string.toast_register_plug_fail),
                Toast.LENGTH_SHORT
            ).show()

            action.listener.request.starter.dialog.activity.refreshByServer() // 서버 정보로 화면 갱신
            action.listener.request.starter.dialog.addPlugDialog.dismiss() // 다이얼로그 닫기
        } else {
            // This branch needs a response whose body is non-empty and, decoded in the platform
            // default charset, contains "not found". For example, an HTTP error with an empty body
            // falls to the generic add-fail toast.
            if (e!!.networkResponse != null && e.networkResponse.data.isNotEmpty() && String(e.networkResponse.data).contains("not found")) {
                action.listener.request.starter.dialog.activity.dismissInfinityProgress()

                Toast.makeText(
                    action.listener.request.starter.dialog.activity,
                    action.listener.request.starter.dialog.activity.getString(R.string.toast_not_found_appliance),
                    Toast.LENGTH_SHORT
                ).show()

                action.listener.request.starter.dialog.addPlugDialog.dismiss()
                // Unlike the other two branches, this ends the whole activity instead of
                // refreshing it from the server.
                action.listener.request.starter.dialog.activity.finish()
            } else {
                Toast.makeText(
                    action.listener.request.starter.dialog.activity,
                    action.listener.request.starter.dialog.activity.getString(R.string.toast_add_plug_fail),
                    Toast.LENGTH_SHORT
                ).show()

                action.listener.request.starter.dialog.activity.refreshByServer() // 서버 정보로 화면 갱신
                action.listener.request.starter.dialog.addPlugDialog.dismiss() // 다이얼로그 닫기
            }
        }
    }
}
