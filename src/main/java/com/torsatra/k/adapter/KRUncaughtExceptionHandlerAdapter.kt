/*
 * Receives exceptions reported by the Kuikly renderer and only logs their full stack trace at
 * error level, without rethrowing them.
 */
package com.torsatra.k.adapter

import android.util.Log
import com.tencent.kuikly.core.render.android.adapter.IKRUncaughtExceptionHandlerAdapter

// 实现异常处理器
object KRUncaughtExceptionHandlerAdapter: IKRUncaughtExceptionHandlerAdapter {
    private val TAG = "KRError"

    override fun uncaughtException(throwable: Throwable) {
        // 打印崩溃日志
        Log.e(TAG, "KR error: ${throwable.stackTraceToString()}")
    }
}
