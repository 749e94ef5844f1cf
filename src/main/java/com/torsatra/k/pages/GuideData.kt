/*
 * Defines the model-setup onboarding as an ordered list of steps, plus the key that records the
 * guide as seen. Each step takes a title and body text. Some steps also take extra string
 * arguments, and one step takes a trailing true.
 */
package com.torsatra.k.pages

/** 配置引导：每一步的标题、说明、配图。 */

/** 标记引导已看过的键 */
const val GUIDE_KEY = "xlr-onboarded-2"

/**
 * Some steps leave out the trailing arguments, and the configure step passes empty strings so it
 * can still reach its final true.
 */
val GUIDE_STEPS = listOf(
    GStep("先配一个模型",
        "解卦**本身不联网**——起卦、排盘、本机速断都在你电脑上算完。配上模型，点「让模型解卦」，它才会按这套体系把这一卦解出来。"),
    GStep("先去注册智谱",
        "点下面这个链接打开智谱开放平台（控制台），手机号或微信扫码登录都行——**新号送 2000 万 tokens 体验包**（见下图红字那行）。",
        "register", "https://open.bigmodel.cn/login"),
    GStep("进「API Key」这一页",
        "登录后进控制台，在左边那一栏里找到「**API Key**」点进去（下图红框处）。",
        "keynav"),
    GStep("新建一把钥匙",
        "点右上角「**+ 新建 API Key**」——下图红框处那个按钮。",
        "keynew"),
    GStep("给它起个名字",
        "弹出的窗口里给这把钥匙起个名字，随便写，比如「预测」，然后点确定。",
        "keyname"),
    GStep("复制下来 —— 只显示这一次",
        "弹窗里那串字符就是钥匙：点「**复制**」，再点「我已妥善保存」。\n**它只在创建时明文显示一次**，关掉就再也看不到了，丢了只能重新生成一把。",
        "keycopy"),
    // 末步挂「去配置」按钮
    GStep("粘进来，测一下",
        "剩下的交给软件：点下面的「去配置」，它会给你把服务商选好（智谱 GLM），光标停在要粘贴的地方。粘完点「**测试连接**」，通了就保存。",
        "", "", true),
    GStep("配好了",
        "回主页，把问题写具体，点对话框右下角那个箭头。\n想再走一遍这个引导：**设置 → 大模型 → 重新看配置引导**。"),
)
