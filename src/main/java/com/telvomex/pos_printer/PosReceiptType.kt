/*
 * Serializable set of receipt element kinds; renaming a constant changes its encoded name.
 */
package com.telvomex.pos_printer

import kotlinx.serialization.Serializable

@Serializable
enum class PosReceiptType {
    HEADING,
    IMAGE,
    SUBHEADING,
    NEWLINE,
    LINE,
    CENTER_LINE,
    QRCODE128,
    QRCODE,
    HORIZONTAL_LINE,
    COLUMN_TEXTS,
    FEEDBACK,
    EMPTY
}
