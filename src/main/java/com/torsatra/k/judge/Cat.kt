package com.torsatra.k.judge

// 类目：kw＝命中词；luo＝可空的要义表；tips＝要点；rules／yingqi＝规则列表，缺省为空
data class Cat(val name: String, val kw: List<String>, val luo: Map<String, String>?, val tips: List<String>, val coverage: String = "", val note: String = "", val rules: List<Rule> = emptyList(), val yingqi: List<Rule> = emptyList())
