/*
 * Stand-in for the Kozen terminal SDK (a device this project cannot have): the lines a print job
 * is made of, each written as the plain text row the stand-in printer prints for it.
 */
package com.kozen.financial.aidl.printer

import android.graphics.Bitmap
import com.kozen.financial.constant.ConstantPrinter

class TextPrintLine(
    val content: String,
    val position: ConstantPrinter.Align,
    val size: Float,
    val bold: Boolean
) {
    override fun toString() = "[$position $size${if (bold) " bold" else ""}] $content"
}

class BarcodePrintLine(
    val content: String,
    val height: Int,
    val width: Int,
    val format: ConstantPrinter.BarcodeFormat
) {
    override fun toString() = "[$format ${width}x$height] $content"
}

class BitmapPrintLine(val bitmap: Bitmap) {
    override fun toString() = "[BITMAP ${bitmap.width}x${bitmap.height}]"
}
