/*
 * Reads entries from the weather and lost luo maps in CATS, giving an empty string when absent;
 * marriageSuit picks one of two sentences.
 */
package com.torsatra.k.judge

fun weatherOf(g: String): String = CATS["weather"]?.luo?.get(g).orEmpty()
fun lostOf(g: String): String = CATS["lost"]?.luo?.get(g).orEmpty()
fun marriageSuit(ok: Boolean, g3: String) = if (ok) "既然落宫${g3}，那就是适合；结不结婚另说。" else "眼下还不适合，落宫这一宫不是能定下来的状态。"
