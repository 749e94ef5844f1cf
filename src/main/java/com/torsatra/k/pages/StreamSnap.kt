package com.torsatra.k.pages

// 流式输出快照：文本、是否完成、错误信息。
class StreamSnap(val text: String, val done: Boolean, val err: String)
