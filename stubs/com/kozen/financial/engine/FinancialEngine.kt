/*
 * Stand-in for the Kozen terminal SDK (a device this project cannot have): the engine that hands
 * out the terminal's one printer manager.
 */
package com.kozen.financial.engine

import com.kozen.financial.printer.PrinterManager

object FinancialEngine {
    private val printerManager = PrinterManager()

    fun getPrinterManager(): PrinterManager = printerManager
}
