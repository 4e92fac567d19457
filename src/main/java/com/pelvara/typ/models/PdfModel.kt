/*
 * Pairs a name with a path; pdfPath has no default, so it must always be given.
 */
package com.pelvara.typ.models

class PdfModel(
    var pdfName: String = "",
    var pdfPath: String
)
