// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.ui.platform), handed on to Jetpack
// Compose.
package com.tencent.kuikly.compose.ui.platform

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.unit.Density

val LocalDensity: ProvidableCompositionLocal<Density> = androidx.compose.ui.platform.LocalDensity
