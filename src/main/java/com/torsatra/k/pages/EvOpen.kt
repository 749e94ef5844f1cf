/*
 * Single shared snapshot-state holder for a set of string keys, observed by Compose readers.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 已展开事件的键集合（快照状态），clear 清空。
 */
object EvOpen {
    /**
     * Changes must assign a whole new set, because only replacing the value notifies snapshot
     * readers.
     */
    var set by mutableStateOf(setOf<String>())
    fun clear() { set = emptySet() }
}
