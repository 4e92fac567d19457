package com.pelvara.typ.cropimage

/**
 * Holds the crop options the callers pass to [CropImage.ActivityBuilder]; the crop itself is done
 * by [CropImageActivity].
 */
object CropImageView {

    /** Whether guidelines are drawn over the crop area. */
    enum class Guidelines {
        /**
         * This is the only option the callers pass, and setGuidelines keeps nothing of it.
         */
        ON
    }
}
