package com.torsatra.k.adapter

import com.tencent.kuikly.core.render.android.adapter.IKRRouterAdapter

// 路由适配器：单活动单页面，没有可路由的去处
class KRRouterAdapter : IKRRouterAdapter
