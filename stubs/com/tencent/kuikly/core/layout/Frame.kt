// Stand-in for Kuikly core: the laid-out frame a view is told about; the stand-in runs no layout.
package com.tencent.kuikly.core.layout

class Frame
