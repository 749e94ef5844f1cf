/*
 * Builds a plain-text report from a Context and a list of Block values, one output line per list
 * entry, then joins the lines with newlines.
 */
package com.torsatra.k.judge

/**
 * 导出判定结果为纯文本。
 */
fun plainAll(c: Context, B: List<Block>): String {
    val out = ArrayList<String>()
    out.add("【所问】" + c.q)
    if (c.bg.isNotEmpty()) out.add("【背景】" + c.bg)
    out.add("【卦】" + c.g1 + " · " + c.g2 + " · " + c.g3
        + "　" + ZHI[c.zi - 1] + "时　（" + c.src + "）")
    out.add("【事类】" + c.cat.name)
    out.add("")
    out.add("【六宫属性 · 类象 · 备查】")
    out.add("读法：六宫不是分类表。类象是素材库，宫义由所问之事决定（问什么，是什么）；不够用时用八卦＋五行去推——「五行本身也有类象 只不过，我们在小六壬当中，优先考虑的是六神类象」。")
    for (s in GONG) {
        // The !! throws if any name in GONG has no entry in G.
        val g = G[s]!!
        out.add("· " + s + "　" + g.wx + " · " + g.jx + " · 核心动作词「" + g.act + "」：" + g.xing)
        if (g.lei.isNotEmpty()) out.add("　　类象：" + g.lei + "　（类象是素材库，远不止这些）")
        out.add("　　" + stripB(gxTx(s)) + "｜方位 " + g.fw + "｜"
            + stripB(szTx(s)) + "｜" + stripB(ganTx(s))
            + "｜季 " + g.ji + "｜固定三数 " + g.san + "｜排位轮回 " + g.ying)
    }
    out.add("")
    for (b in B) {
        out.add("— " + b.n + ". " + b.t + " —")
        for (item in b.items) {
            // 去掉 HTML 换行与标签
            out.add("· " + item.lb + "：" + item.tx.replace("<br>", " ").replace(Regex("<[^>]+>"), ""))
        }
        // An empty line follows each block to separate it from the next.
        out.add("")
    }
    return out.joinToString("\n")
}
