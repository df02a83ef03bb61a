/*
 * Writes debug logs under one fixed tag, each prefixed with the calling file and method, in DEV or
 * STAGE builds only. Levels 1 to 5 map to verbose, debug, info, warn and error, and any other
 * level prints nothing.
 */
package com.melratix.recipe.manager

import com.melratix.recipe.BuildConfig

/**
 * Log 관련
 */

object LogManager {
    private const val TAG = "dev0001"

    private fun buildLogMsg(message: String): String{
        // Index 4 depends on this exact call depth from print. Calling buildLogMsg elsewhere or
        // wrapping print changes which frame is reported.
        val stackTraceElement = Thread.currentThread().stackTrace[4]
        val className = stackTraceElement.fileName
        val methodName = stackTraceElement.methodName

        // Kotlin files keep their ".kt" suffix, giving for example "MainActivity.kt > onCreate >
        // message".
        return className.replace(".java", "") + " > " + methodName + " > " + message
    }

    fun print(level: Int, message: String){
        if(BuildConfig.SERVER_GB == BuildConfig.DEV || BuildConfig.SERVER_GB == BuildConfig.STAGE) {
            when (level) {
                1 -> android.util.Log.v(TAG, buildLogMsg(message))
                2 -> android.util.Log.d(TAG, buildLogMsg(message))
                3 -> android.util.Log.i(TAG, buildLogMsg(message))
                4 -> android.util.Log.w(TAG, buildLogMsg(message))
                5 -> android.util.Log.e(TAG, buildLogMsg(message))
            }
        }
    }
}
