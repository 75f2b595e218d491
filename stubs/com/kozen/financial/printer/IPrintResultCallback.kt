/*
 * Stand-in for the Kozen terminal SDK (a device this project cannot have): how a print job ends.
 */
package com.kozen.financial.printer

interface IPrintResultCallback {
    fun onError(error: Int, msg: String?)
    fun onFinish()
}
