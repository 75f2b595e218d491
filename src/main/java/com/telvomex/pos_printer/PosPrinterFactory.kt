/*
 * Chooses the printer implementation for a device type, returning null when none applies.
 */
package com.telvomex.pos_printer

object PosPrinterFactory {
    /**
     * Only KOZEN gives a printer, from KozenPosPrinter.instance; UNKNOW gives null.
     */
    fun createPosPrinter(deviceType: PosPrinterDeviceType): IPosPrinter? {
        return when (deviceType) {
            PosPrinterDeviceType.KOZEN -> KozenPosPrinter.instance
            else -> null
        }
    }
}
