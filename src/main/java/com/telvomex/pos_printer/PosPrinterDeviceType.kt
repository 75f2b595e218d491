/*
 * Lists the device kinds PosPrinterFactory accepts when choosing a printer.
 */
package com.telvomex.pos_printer

enum class PosPrinterDeviceType {
    UNKNOW, KOZEN
}
