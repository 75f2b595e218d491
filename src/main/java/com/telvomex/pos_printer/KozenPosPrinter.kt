/*
 * Defines PrinterName, a top-level string constant for the Kozen printer.
 */
package com.telvomex.pos_printer

const val PrinterName = "KozenPrinter"
