/*
 * Stores a receipt item array as one JSON string in the app's default shared preferences under
 * RECEIPTS_KEY, and can read it back or clear it. saveReceipts encodes with the same Json settings
 * that getSavedReceipts decodes with. cleanSavedReceipts removes the entry, so a later read
 * returns null.
 */
package com.telvomex.pos_printer

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.core.content.edit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

const val RECEIPTS_KEY: String = "pos_receipts"

@SuppressLint("UseKtx")
fun saveReceipts(context: Context, receipts: Array<PosReceiptItem>) {
    val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    // Lenient coder that tolerates unknown keys and always writes default values
    val jsonCoder = Json {
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = false
        encodeDefaults = true
    }
    // Because encodeDefaults is on, null fields are written too.
    val json = jsonCoder.encodeToString(receipts)
    // The ktx edit block applies the change without blocking, so the write finishes in the
    // background.
    preferences.edit {
        putString(RECEIPTS_KEY, json)
    }
}

fun getSavedReceipts(context: Context): Array<PosReceiptItem>? {
    // This is a different PreferenceManager class from the one saveReceipts uses, but both resolve
    // to the same default preferences file.
    val preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
    val jsonString = preferences.getString(
        RECEIPTS_KEY,
        null
    )

    // A missing key and a failed decode, such as malformed JSON or an unknown enum name, both end
    // in null, so callers cannot tell them apart.
    try {
        if (jsonString != null) {
            val jsonCoder = Json {
                ignoreUnknownKeys = true
                isLenient = true
                prettyPrint = false
                encodeDefaults = true
            }
            return jsonCoder.decodeFromString<Array<PosReceiptItem>>(jsonString)
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
    return null;
}


@SuppressLint("UseKtx")
fun cleanSavedReceipts(context: Context) {
    val preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
    val editor = preferences.edit()
    // Writing null for a key in SharedPreferences removes that key.
    editor.putString(RECEIPTS_KEY, null)
    editor.apply()
}
