package com.pelvara.typ.cropimage

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import com.pelvara.typ.R
import java.io.File
import java.io.FileOutputStream
import kotlinx.android.synthetic.main.activity_crop_image.*

/**
 * The crop screen [CropImage.ActivityBuilder.start] opens for the image in the intent's data: it
 * shows the image, and Crop returns RESULT_OK with the file uri of its largest centred square,
 * written as a JPEG in the cache folder.
 */
class CropImageActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop_image)

        // A missing data uri and an unreadable image both end in the same early finish.
        val bitmap = intent.data?.let { decode(it) }
        if (bitmap == null) {
            // An image that cannot be read cannot be cropped, so the screen closes as cancelled.
            finish()
            return
        }
        ivCropImage.setImageBitmap(bitmap)
        btnCrop.setOnClickListener { crop(bitmap) }
    }

    /** Null when the uri cannot be opened or holds no image. */
    private fun decode(uri: Uri): Bitmap? {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This pass only fills outWidth and outHeight and returns no bitmap, so the pixels are
            // read by a second stream below.
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            // A camera photo is read at a power-of-two fraction of its size, at most MAX_SIDE
            // pixels on its longer side, so it fits in memory and can be drawn.
            var sampleSize = 1
            // Example: 5000x3000 gives 5000/2 = 2500 > 2048, then 5000/4 = 1250, so sampleSize is
            // 4 and the image is read at 1250x750. An unread size of 0 or less stays at 1.
            while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_SIDE) {
                sampleSize *= 2
            }
            val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            // A fresh stream is opened because the bounds pass has already consumed the first.
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        } catch (e: Exception) {
            null
        }
    }

    private fun crop(bitmap: Bitmap) {
        // Example: for 1200x800 the side is 800 and the square starts at x 200, y 0.
        val side = minOf(bitmap.width, bitmap.height)
        val square = Bitmap.createBitmap(
            bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side
        )
        // The time-stamped name keeps an earlier result's file from being overwritten by the next
        // crop.
        val file = File(cacheDir, "crop_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { square.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        setResult(RESULT_OK, Intent().setData(Uri.fromFile(file)))
        finish()
    }

    companion object {
        private const val MAX_SIDE = 2048
    }
}
