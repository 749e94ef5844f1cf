// Stand-in for Kuikly core: a font weight, carried as the string sent to the renderer.
package com.tencent.kuikly.core.views

class FontWeight(val value: String)
