/*
 * Models one printable receipt entry as a single serializable record whose type decides which of
 * the nullable fields matter. The companion factories build each kind and set only the fields that
 * kind uses, leaving every other field null.
 */
package com.telvomex.pos_printer

import kotlinx.serialization.Serializable

@Serializable
data class PosReceiptItem(
    val type: PosReceiptType,
    val image: PosReceiptImageType? = null,
    val text: String? = null,
    val fontSize: Int? = null,
    val bold: Boolean? = null,
    val count: Int? = null,
    val columnText: ColumnText? = null,
) {
    companion object {
        /**
         * Only the image is set, so text, fontSize, bold and count all stay null.
         */
        fun image(image: PosReceiptImageType): PosReceiptItem {
            return PosReceiptItem(type = PosReceiptType.IMAGE, image = image, columnText = null)
        }

        /**
         * The type is passed in rather than fixed, so one factory serves every text-carrying kind;
         * omitted fontSize and bold remain null.
         */
        fun text(type: PosReceiptType, text: String, fontSize: Int? = null, bold: Boolean? = null): PosReceiptItem {
            return PosReceiptItem(type = type, text = text, fontSize = fontSize, columnText = null, bold = bold)
        }

        fun newLine(): PosReceiptItem {
            return PosReceiptItem(type = PosReceiptType.NEWLINE, columnText = null)
        }

        fun empty(): PosReceiptItem {
            return PosReceiptItem(type = PosReceiptType.EMPTY, columnText = null)
        }
        /**
         * A horizontal line has no text; it relies on count and fontSize alone.
         */
        fun horizontalLine(count:Int,fontSize: Int): PosReceiptItem {
            return PosReceiptItem(type = PosReceiptType.HORIZONTAL_LINE,fontSize=fontSize, count = count, columnText = null)
        }
        /**
         * The three arrays are stored as given, with no length check between them here.
         */
        fun columnText(texts: Array<String>, weights: IntArray, aligns: IntArray,fontSize: Int): PosReceiptItem {
            return PosReceiptItem(
                type = PosReceiptType.COLUMN_TEXTS,
                columnText = ColumnText(
                    texts = texts,
                    weights = weights,
                    aligns = aligns,
                    fontSize = fontSize
                ),
                image = null
            )
        }
    }
}
