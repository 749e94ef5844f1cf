/*
 * Steps move one place at a time through next and prev, which clamp at YI and JIE so neither call
 * leaves the three steps.
 */
package com.torsatra.k.pages

/** 问卦流程的三个步骤：ch 为序号字，label 为步骤名。 */
enum class XlrStep(val ch: String, val label: String) {
    YI("壹", "问卦"),
    GUA("贰", "起卦"),
    JIE("叁", "断卦");

    fun next() = when (this) {
        YI -> GUA
        GUA -> JIE
        JIE -> JIE
    }

    fun prev() = when (this) {
        YI -> YI
        GUA -> YI
        JIE -> GUA
    }
}
