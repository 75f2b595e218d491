/*
 * Stand-in for the Kozen terminal SDK (a device this project cannot have): builds one printed row
 * out of parts, each part in the style set before it.
 */
package com.kozen.financial.printer

import com.kozen.financial.aidl.printer.TextPrintLine
import com.kozen.financial.constant.ConstantPrinter

class TextPrintLineHelper {
    private val parts = mutableListOf<TextPrintLine>()
    private var align = ConstantPrinter.Align.LEFT
    private var size = 0
    private var bold = false

    fun setStyle(align: ConstantPrinter.Align, size: Int, bold: Boolean): TextPrintLineHelper {
        this.align = align
        this.size = size
        this.bold = bold
        return this
    }

    fun addContent(content: String): TextPrintLineHelper {
        parts += TextPrintLine(content, align, size.toFloat(), bold)
        return this
    }

    fun build(): List<TextPrintLine> = parts.toList()
}
