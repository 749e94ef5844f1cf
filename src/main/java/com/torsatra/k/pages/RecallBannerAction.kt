package com.torsatra.k.pages

/** 提醒横幅的四种出口：查看、稍后、跳过、超时。 */
enum class RecallBannerAction { View, Later, Skip, Timeout }
