/*
 * Loads images for the Kuikly renderer off the main thread. fetchDrawable hands the work to the
 * shared sub-thread pool and picks a decoder by source kind: base64, assets or file. It then
 * passes the resulting Drawable, or null, to the callback on that worker thread. Each decoder
 * reads the whole source into a byte array and decodes it with the same ARGB_8888 options, and
 * width and height are reported from the drawable's intrinsic size.
 */
package com.torsatra.k.adapter

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Base64
import android.util.Log
import com.tencent.kuikly.core.render.android.KuiklyRenderViewContext
import com.tencent.kuikly.core.render.android.adapter.HRImageLoadOption
import com.tencent.kuikly.core.render.android.adapter.IKRImageAdapter
import java.io.File

class KRImageAdapter(private val context: Context) : IKRImageAdapter {

    companion object {
        private const val TAG = "KRImageAdapter"
    }

    override fun fetchDrawable(
        imageLoadOption: HRImageLoadOption,
        callback: (Drawable?) -> Unit
    ) {
        execOnSubThread {
            // Stays null when no source kind matches, when a decoder returns null, or when any
            // Throwable is caught, so the callback still runs with null.
            var drawable: Drawable? = null
            try {
                when {
                    imageLoadOption.isBase64() -> drawable = decodeBase64(imageLoadOption)
                    imageLoadOption.isAssets() -> drawable = decodeAssets(imageLoadOption)
                    imageLoadOption.isFile() -> drawable = decodeFile(imageLoadOption)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "fetchDrawable failed: ${t.message}")
            }
            callback(drawable)
        }
    }

    override fun getDrawableWidth(
        kuiklyRenderViewContext: KuiklyRenderViewContext,
        drawable: Drawable
    ): Float {
        // A Drawable without an intrinsic size reports -1 here, which becomes -1.0f.
        return drawable.intrinsicWidth.toFloat()
    }

    override fun getDrawableHeight(
        kuiklyRenderViewContext: KuiklyRenderViewContext,
        drawable: Drawable
    ): Float {
        return drawable.intrinsicHeight.toFloat()
    }

    private fun decodeBase64(option: HRImageLoadOption): Drawable? {
        // Keeps only the text after the first comma, so "data:image/png;base64,AAAA" gives "AAAA";
        // a source with no comma gives an empty string.
        val base64 = option.src.substringAfter(",", "")
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, sampleOptions(option))
        // Unlike the asset and file decoders, this one builds the drawable with system resources
        // rather than the context's.
        return bitmap?.let { BitmapDrawable(Resources.getSystem(), it) }
    }

    private fun decodeAssets(option: HRImageLoadOption): Drawable? {
        val name = option.src.substring("assets://".length)
        val bytes = context.assets.open(name).use { it.readBytes() }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, sampleOptions(option))
        return bitmap?.let { BitmapDrawable(context.resources, it) }
    }

    private fun decodeFile(option: HRImageLoadOption): Drawable? {
        val path = option.src.removePrefix("file://")
        val file = File(path)
        // A missing file returns null instead of throwing.
        if (!file.exists()) return null
        val bytes = file.readBytes()
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, sampleOptions(option))
        return bitmap?.let { BitmapDrawable(context.resources, it) }
    }

    /**
     * Sets no sample size, so images decode at full resolution at 4 bytes per pixel; a 1000×1000
     * image takes about 4 MB.
     */
    private fun sampleOptions(option: HRImageLoadOption): BitmapFactory.Options {
        return BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
    }
}
