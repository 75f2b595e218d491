/*
 * Example of a caller, not a test: prints one receipt of every kind of item on the Kozen printer,
 * whose stand-in under stubs/ writes it to the console. Run with: mvn -q test -Dtest=ReceiptExample
 */
package com.telvomex.pos_printer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReceiptExample {
    @Test
    fun printReceipt() {
        val context = RuntimeEnvironment.getApplication()
        val printer = PosPrinterFactory.createPosPrinter(PosPrinterDeviceType.KOZEN)!!
        printer.printHeading("TELVOMEX")
        printer.printSubHeading("Main Street 1")
        printer.printLine("Receipt 0001", 22, false)
        printer.printLine("Cashier: Ana", 22, true)
        printer.printLineCenter("16 Dec 2026 18:00", 20)
        printer.printHorizontalLine(64, 20)
        printer.printColumnTexts(arrayOf("Coffee", "9.50"), intArrayOf(3, 1), intArrayOf(0, 2), 22)
        printer.printColumnTexts(arrayOf("2 x", "Bagel", "6.00"), intArrayOf(1, 2, 1), intArrayOf(0, 1, 2), 22)
        printer.printHorizontalLine(64, 20)
        printer.printColumnTexts(arrayOf("TOTAL", "15.50"), intArrayOf(1, 1), intArrayOf(0, 2), 26)
        printer.printQr("RECEIPT-0001")
        printer.printCode128("0001")
        printer.printImage(PosReceiptImageType.TELVOMEX)
        printer.printNewline()
        printer.paperFeed()
        printer.flush(context)
    }
}
