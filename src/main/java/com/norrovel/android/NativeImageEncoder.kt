package com.norrovel.android

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Decodes a picked or pasted image with the platform codecs, shrinks it so its longer side is at
 * most MAX_DIMENSION pixels, and re-encodes it: PNG when it has transparency, JPEG otherwise.
 */
object NativeImageEncoder {
    private const val MAX_DIMENSION = 2_048
    private const val JPEG_QUALITY = 85

    @Throws(IOException::class)
    fun encode(resolver: ContentResolver, uri: Uri): EncodedImage {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open(resolver, uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Not a readable image")
        // Decoding at a power-of-two sample size first keeps large photos from filling the heap.
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_DIMENSION) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = open(resolver, uri).use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IOException("Not a readable image")
        val scale = MAX_DIMENSION.toFloat() / maxOf(decoded.width, decoded.height)
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * scale).toInt().coerceAtLeast(1),
                (decoded.height * scale).toInt().coerceAtLeast(1),
                true,
            ).also { if (it !== decoded) decoded.recycle() }
        } else {
            decoded
        }
        val png = bitmap.hasAlpha()
        val output = ByteArrayOutputStream()
        val written = bitmap.compress(
            if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
            JPEG_QUALITY,
            output,
        )
        bitmap.recycle()
        if (!written) throw IOException("Image could not be encoded")
        return EncodedImage(if (png) "image/png" else "image/jpeg", output.toByteArray())
    }

    private fun open(resolver: ContentResolver, uri: Uri) =
        resolver.openInputStream(uri) ?: throw IOException("Image could not be opened")
}
