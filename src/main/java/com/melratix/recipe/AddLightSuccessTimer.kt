/*
 * When the countdown ends, toasts register success with the trimmed nameEdit text, sets result 111
 * and finishes the observer's outer activity; ticks do nothing.
 */
package com.melratix.recipe

import android.os.CountDownTimer
import android.widget.EditText
import android.widget.Toast

class AddLightSuccessTimer(private val outer: AddLightObserver, millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {

    override fun onFinish() {
        //顯示燈泡註冊成功
        Toast.makeText(outer.outer, String.format(outer.outer.getString(R.string.toast_register_light_success),
                outer.outer.findViewById<EditText>(R.id.nameEdit).text.trim()),
                Toast.LENGTH_SHORT).show()
        //將結果回傳後結束本頁
        outer.outer.setResult(111)
        // setResult must come before finish for 111 to reach the calling activity.
        outer.outer.finish()
    }

    override fun onTick(millisUntilFinished: Long) {}

}
