/*
 * Wraps one image string, which defaults to "0".
 */
package com.pelvara.typ.models

data class PhotoModel(
    var image: String = "0"
)
