/*
 * Stand-in for the Kozen terminal SDK (a device this project cannot have): the built-in printer.
 * Its status is negative while closed, 0 once opened and 3 while out of paper (hasPaper). The add
 * calls and wrapLine collect a job's rows in order; startPrint prints them to standard output and
 * keeps them in printed, or drops the job with error -50005 out of paper, -50003 while closed.
 */
package com.kozen.financial.printer

import com.kozen.financial.aidl.printer.BarcodePrintLine
import com.kozen.financial.aidl.printer.BitmapPrintLine
import com.kozen.financial.aidl.printer.TextPrintLine

class PrinterManager {
    private var opened = false
    private val job = mutableListOf<String>()
    var hasPaper = true
    val printed = mutableListOf<String>()

    fun open(): Int {
        opened = true
        return 0
    }

    fun forcedClose() {
        opened = false
    }

    fun getPrinterStatus(): Int = when {
        !opened -> -1
        !hasPaper -> 3
        else -> 0
    }

    // Gray level and line spacing change nothing on a console.
    fun setGray(gray: Int) {}

    fun setLineSpace(space: Int) {}

    fun addText(line: TextPrintLine) {
        job += line.toString()
    }

    fun addText(parts: List<TextPrintLine>) {
        job += parts.joinToString(" ")
    }

    fun addBarcode(line: BarcodePrintLine) {
        job += line.toString()
    }

    fun addBitmap(line: BitmapPrintLine) {
        job += line.toString()
    }

    fun wrapLine(lines: Int) {
        repeat(lines) { job += "" }
    }

    fun startPrint(callback: IPrintResultCallback) {
        val rows = job.toList()
        job.clear()
        when (getPrinterStatus()) {
            0 -> {
                rows.forEach(::println)
                printed += rows
                callback.onFinish()
            }
            3 -> callback.onError(-50005, "out of paper")
            else -> callback.onError(-50003, "printer not open")
        }
    }
}
