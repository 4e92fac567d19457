package com.pelvara.typ.models

/**
 * Not a data class, so equality is by reference; pdfPath has no default and must be given.
 */
class PdfModel(
    var PdfName: String = "",
    var pdfPath: String
)
