package com.torsatra.k.pages

/** 一颗星的静态记录：hip 为星表编号，x/y 为投影后的坐标，magnitude 为星等。 */
class RecallAtlasStar(val hip: Int, val x: Float, val y: Float, val magnitude: Float)
