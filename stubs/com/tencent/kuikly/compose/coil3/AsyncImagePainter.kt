// Stand-in for Kuikly Compose's image loading: the picture is fetched through the host's
// krImageAdapter and shown once it arrives (nothing is drawn until then, or if it fails).
package com.tencent.kuikly.compose.coil3

import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import com.tencent.kuikly.core.render.android.adapter.HRImageLoadOption
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager

/**
 * Takes only a String and returns a plain Painter with no load state, unlike coil's
 * rememberAsyncImagePainter, whose AsyncImagePainter exposes its state.
 */
@Composable
fun rememberAsyncImagePainter(model: String): Painter {
    var painter: Painter by remember(model) { mutableStateOf(ColorPainter(Color.Transparent)) }
    DisposableEffect(model) {
        var live = true
        val main = Handler(Looper.getMainLooper())
        KuiklyRenderAdapterManager.krImageAdapter?.fetchDrawable(HRImageLoadOption(model)) { drawable ->
            val bitmap = (drawable as? BitmapDrawable)?.bitmap ?: return@fetchDrawable
            main.post { if (live) painter = BitmapPainter(bitmap.asImageBitmap()) }
        }
        onDispose { live = false }
    }
    return painter
}
