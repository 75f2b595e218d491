/*
 * Checks the saved copy of the last receipt: flush stores each queued item under RECEIPTS_KEY in
 * the default shared preferences, getSavedReceipts reads them back, and cleanLastPrint removes
 * them.
 */
package com.telvomex.pos_printer

import android.content.Context
import androidx.preference.PreferenceManager
import com.kozen.financial.engine.FinancialEngine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PosReceiptTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun flushKeepsTheLastReceiptUntilCleaned() {
        // The manager is one process-wide object, so paper is set rather than assumed.
        FinancialEngine.getPrinterManager().hasPaper = true
        val printer = PosPrinterFactory.createPosPrinter(PosPrinterDeviceType.KOZEN)!!
        printer.printLine("total", 24, true)
        printer.printColumnTexts(arrayOf("a", "b"), intArrayOf(2, 1), intArrayOf(0, 2), 20)
        printer.printImage(PosReceiptImageType.TELVOMEX)
        printer.flush(context)

        // Three calls give three items in order, each keeping its own style values.
        val saved = getSavedReceipts(context)!!
        assertEquals(3, saved.size)
        assertEquals(PosReceiptItem(PosReceiptType.LINE, text = "total", fontSize = 24, bold = true), saved[0])
        val row = saved[1].columnText!!
        assertEquals(PosReceiptType.COLUMN_TEXTS, saved[1].type)
        assertArrayEquals(arrayOf("a", "b"), row.texts)
        assertArrayEquals(intArrayOf(2, 1), row.weights)
        assertArrayEquals(intArrayOf(0, 2), row.aligns)
        assertEquals(20, row.fontSize)
        assertEquals(PosReceiptItem.image(PosReceiptImageType.TELVOMEX), saved[2])

        printer.cleanLastPrint(context)
        // Once cleaned, the read gives null, not an empty list.
        assertNull(getSavedReceipts(context))
    }

    @Test
    fun malformedEntriesReadAsNull() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Both truncated JSON and an unknown type name must read as null instead of throwing.
        preferences.edit().putString(RECEIPTS_KEY, "[{\"type\":").commit()
        assertNull(getSavedReceipts(context))
        preferences.edit().putString(RECEIPTS_KEY, "[{\"type\":\"NO_SUCH_TYPE\"}]").commit()
        assertNull(getSavedReceipts(context))
    }
}
