/*
 * Declarative node for the native XLRRecallSeasonal view. It uses RecallSeasonalAttr for its
 * attributes and a plain Event, with no custom handlers.
 */
package com.torsatra.k.pages

import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.event.Event

// 原生视图 XLRRecallSeasonal 的声明节点。
internal class RecallSeasonalNode : DeclarativeBaseView<RecallSeasonalAttr, Event>() {
  override fun createAttr(): RecallSeasonalAttr = RecallSeasonalAttr()
  override fun createEvent(): Event = Event()
  override fun viewName(): String = "XLRRecallSeasonal"
}
