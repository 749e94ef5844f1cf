/*
 * Runs renderer background tasks on a lazily created pool of two threads, which the image adapter
 * shares through execOnSubThread; extra tasks wait in the queue.
 */
package com.torsatra.k.adapter

import com.tencent.kuikly.core.render.android.adapter.IKRThreadAdapter
import java.util.concurrent.Executors

class KRThreadAdapter : IKRThreadAdapter {
    override fun executeOnSubThread(task: () -> Unit) {
        execOnSubThread(task)
    }
}

// 在Android平台执行子线程
private val subThreadPoolExecutor by lazy {
    Executors.newFixedThreadPool(2)
}

fun execOnSubThread(runnable: () -> Unit) {
    subThreadPoolExecutor.execute {
        runnable()
    }
}
