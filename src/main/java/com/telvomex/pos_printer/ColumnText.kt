/*
 * Serializable bundle of one row's column texts, weights, alignments and font size.
 */
package com.telvomex.pos_printer

import kotlinx.serialization.Serializable

@Serializable
data class ColumnText(
    val texts: Array<String>,
    val weights: IntArray,
    val aligns: IntArray,
    val fontSize: Int
)
