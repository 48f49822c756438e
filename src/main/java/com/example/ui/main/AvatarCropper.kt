/*
 * Center-crops a bitmap to a square, saves it as a JPEG in the cache directory and passes its file
 * Uri to onCropped, or calls onDismiss on any exception. Cropping and writing run on the caller's
 * thread; only the callbacks are launched on Dispatchers.Main in the given scope.
 */
package com.example.ui.main

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun cropAvatar(bmp: Bitmap, context: Context, scope: CoroutineScope, onCropped: (Uri) -> Unit, onDismiss: () -> Unit) {
    try {
        // Center-crop to a square
        val w = bmp.width
        val h = bmp.height
        val size = minOf(w, h)
        // For a 1200x800 bitmap, size is 800, xOffset is 200 and yOffset is 0.
        val xOffset = (w - size) / 2
        val yOffset = (h - size) / 2
        
        val croppedBmp = Bitmap.createBitmap(bmp, xOffset, yOffset, size, size)
        
        val file = java.io.File(context.cacheDir, "cropped_avatar_${System.currentTimeMillis()}.jpg")
        val out = java.io.FileOutputStream(file)
        croppedBmp.compress(Bitmap.CompressFormat.JPEG, 90, out)
        out.flush()
        out.close()
        
        val uri = Uri.fromFile(file)
        scope.launch(Dispatchers.Main) { onCropped(uri) }
    } catch (e: Exception) {
        e.printStackTrace()
        scope.launch(Dispatchers.Main) { onDismiss() }
    }
}
