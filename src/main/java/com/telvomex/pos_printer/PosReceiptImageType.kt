/*
 * Names receipt images and decodes each from a drawable resource through a Context.
 */
package com.telvomex.pos_printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.serialization.Serializable

@Serializable
enum class PosReceiptImageType {
    TELVOMEX;

    fun getBitmap(context: Context): Bitmap {
        // The when has no else branch, so every new constant needs its own branch here.
        return when (this) {
            TELVOMEX -> BitmapFactory.decodeResource(context.resources, R.drawable.ic_telvomex_print)
        }
    }
}
