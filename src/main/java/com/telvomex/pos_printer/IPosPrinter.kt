/*
 * Declares what a receipt printer backend offers: device scanning and disconnecting, styled text
 * lines, headings, QR and Code 128 barcodes, column rows, images, and stored receipts that can be
 * reprinted or cleared.
 */
package com.telvomex.pos_printer

import android.content.Context

interface IPosPrinter {
    fun scan()
    fun disconnect()
    fun printLine(message: String, fontSize: Int, isBold: Boolean)
    fun printQr(qr: String)
    fun printCode128(code128: String)
    fun printHeading(heading: String)
    fun printSubHeading(heading: String)
    fun printHorizontalLine(count: Int, fontSize: Int)
    fun printLineCenter(line: String, fontSize: Int, bold: Boolean = false)
    /**
     * Takes the same four values that ColumnText holds for one row.
     */
    fun printColumnTexts(texts: Array<String>, weights: IntArray, aligns: IntArray, fontSize: Int)
    fun paperFeed()
    fun printNewline()
    fun printImage(image: PosReceiptImageType)
    fun addReceipts(receipts: Array<PosReceiptItem>)
    fun rePrint(context: Context)
    fun cleanLastPrint(context: Context)
    fun post(runnable: Runnable)
    fun flush(context: Context)
}
