/*
 * Stand-in for the Kozen terminal SDK (a device this project cannot have): printer constants.
 */
package com.kozen.financial.constant

object ConstantPrinter {
    enum class Align { LEFT, CENTER, RIGHT }

    enum class BarcodeFormat { QR_CODE, CODE_128 }
}
