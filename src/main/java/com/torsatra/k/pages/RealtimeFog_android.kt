package com.torsatra.k.pages

import android.os.Build

// Android：仅 API 33 及以上可用
fun realtimeFogAvailable(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
