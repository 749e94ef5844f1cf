package com.torsatra.k.judge

/** selfCheck 的七个排盘用例，与它的七次起卦按位置对应：宫1/宫2/宫3|三步|时辰序号|时辰|方式。 */
val CAST_CASES: List<CastCase> = listOf(
    CastCase("时钟取数 12:30", "空亡/留连/小吉|12,3,10|7|午|clock-auto"),
    CastCase("0 点取数 00:05", "赤口/大安/小吉|10,10,5|1|子|clock-auto"),
    CastCase("手改取数 3/7/10", "速喜/速喜/空亡|3,7,10|12|亥|clock-manual"),
    CastCase("报数 1/2/3", "大安/留连/赤口|1,2,3|5|辰|num"),
    CastCase("报数 0/0/0", "赤口/大安/赤口|10,10,10|7|午|num"),
    CastCase("公历 2026-10-28（九月十九）", "速喜/速喜/小吉|9,19,9|9|申|date"),
    CastCase("公历 2027-01-01（十一月廿四）", "小吉/赤口/赤口|11,24,1|1|子|date"),
)
