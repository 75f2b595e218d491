/*
 * Defines PrinterName, a top-level string constant for the Kozen printer.
 * Queues receipt items on a singleton and sends them to the printer manager from FinancialEngine.
 * Each print call first runs ensureReady, which reopens the printer when its status is negative,
 * and then appends a PosReceiptItem to the receipts array; nothing reaches the device until flush.
 * flush calls printReceipts, which saves the queue, turns each item into a printer-manager line
 * and clears the queue, and then flush calls startPrint with a callback. On two error codes the
 * callback starts a once-a-second status poll; once status 3 has set the shared flag and status 0
 * or 4 is then seen, the poll reloads the saved receipts and flushes them again.
 */
package com.telvomex.pos_printer

import android.content.Context
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.kozen.financial.aidl.printer.BarcodePrintLine
import com.kozen.financial.aidl.printer.BitmapPrintLine
import com.kozen.financial.aidl.printer.TextPrintLine
import com.kozen.financial.constant.ConstantPrinter
import com.kozen.financial.engine.FinancialEngine
import com.kozen.financial.printer.IPrintResultCallback
import com.kozen.financial.printer.TextPrintLineHelper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.floor
import kotlin.math.max

const val PrinterName = "KozenPrinter"

/**
 * The constructor is private, so the only instance is the lazily built companion instance, and
 * every caller shares one queue and one worker thread.
 */
class KozenPosPrinter private constructor() : IPosPrinter {
    private val TAG: String = PrinterName
    private val HEADING_SIZE: Int = 30
    private val SUB_HEADING_SIZE: Int = 24
    private val DEFAULT_GRAY: Int = 200
    private val DEFAULT_LINE_SPACE = 3
    private val DEFAULT_LINE_CHARS = 64
    /**
     * Pending items in call order; each += builds a new array with the item appended, and
     * printReceipts resets it to empty after converting the items.
     */
    private var receipts = arrayOf<PosReceiptItem>()
    /**
     * The worker is started and its handler prepared in init before any post call can hand it a
     * runnable.
     */
    private val worker: PosPrinterWorkerThread = PosPrinterWorkerThread(PrinterName)

    init {
        worker.start()
        worker.prepareHandler()

        // Auto Open
        safeOpen()

        // Setup print config
        FinancialEngine.getPrinterManager()?.setGray(DEFAULT_GRAY)
        // Gray level and line spacing are set once at construction; a later forced close and
        // reopen does not set them again.
        FinancialEngine.getPrinterManager()?.setLineSpace(DEFAULT_LINE_SPACE)
    }

    override fun scan() {
    }

    override fun printLine(message: String, fontSize: Int, isBold: Boolean) {
        ensureReady()
        // A null or empty message is stored as an empty string, so the LINE still takes its row
        // when printed.
        receipts += PosReceiptItem.text(
            PosReceiptType.LINE,
            text = if (TextUtils.isEmpty(message)) "" else message,
            fontSize = fontSize,
            bold = isBold,
        )
    }

    override fun printQr(qr: String) {
        // Empty QR content is dropped before ensureReady, so it neither queues an item nor touches
        // the printer.
        if (qr.isEmpty()) return
        ensureReady()
        receipts += PosReceiptItem.text(PosReceiptType.QRCODE, qr)
    }

    override fun printCode128(code128: String) {
        if (code128.isEmpty()) return
        ensureReady()
        receipts += PosReceiptItem.text(PosReceiptType.QRCODE128, code128)
    }

    override fun printHeading(heading: String) {
        ensureReady()
        receipts += PosReceiptItem.text(PosReceiptType.HEADING, heading)
    }

    override fun printSubHeading(heading: String) {
        ensureReady()
        receipts += PosReceiptItem(type = PosReceiptType.SUBHEADING, text = heading)
    }

    override fun printHorizontalLine(count: Int, fontSize: Int) {
        ensureReady()
        receipts += PosReceiptItem(type = PosReceiptType.HORIZONTAL_LINE, fontSize = fontSize, count = count)
    }

    override fun printLineCenter(line: String, fontSize: Int, bold: Boolean) {
        ensureReady()
        receipts += PosReceiptItem(type = PosReceiptType.CENTER_LINE, text = line, fontSize = fontSize, bold = bold)
    }

    override fun printColumnTexts(texts: Array<String>, weights: IntArray, aligns: IntArray, fontSize: Int) {
        // An empty column list is ignored; any other column count is queued and printed.
        if (texts.isEmpty()) return
        ensureReady()
        receipts += PosReceiptItem(
            type = PosReceiptType.COLUMN_TEXTS,
            columnText = ColumnText(texts, weights, aligns, fontSize),
        )
    }

    override fun printNewline() {
        ensureReady()
        receipts += PosReceiptItem.newLine()
    }

    override fun paperFeed() {
        ensureReady()
        receipts += PosReceiptItem(type = PosReceiptType.FEEDBACK)
    }

    override fun printImage(image: PosReceiptImageType) {
        ensureReady()
        receipts += PosReceiptItem.image(image)
    }

    override fun addReceipts(receipts: Array<PosReceiptItem>) {
        ensureReady()
        // Appends the given items after any already queued, keeping their order.
        this.receipts += receipts
    }

    override fun rePrint(context: Context) {
        // Only runs after the poll in resumePrintIfNeed has seen status 3; otherwise this returns
        // at once and the saved receipts stay unprinted.
        if (!needsReprintForNoPaper) return

        // The flag is cleared before reprinting, so a second call made while this one runs returns
        // early instead of queuing the receipts twice.
        needsReprintForNoPaper = false

        Log.d(TAG, "rePrint: $needsReprintForNoPaper")

        ensureReady()

        // If nothing was saved the call ends here; otherwise the saved items go back into the
        // queue and print through the normal flush path, which saves them again.
        getSavedReceipts(context)?.let { savedReceipts ->
            addReceipts(savedReceipts)
            flush(context)
        }
    }

    override fun cleanLastPrint(context: Context) {
        cleanSavedReceipts(context)
    }

    override fun post(runnable: Runnable) {
        // Runs the runnable on the worker thread rather than on the caller's thread.
        worker.postTask(runnable)
    }

    override fun disconnect() {
        try {
            // Any failure while closing is swallowed, so disconnect never throws.
            FinancialEngine.getPrinterManager()?.forcedClose()
        } catch (_: Throwable) {
        }
    }

    /**
     * Reopens only when a status can be read and it is negative; a missing manager or null status
     * leaves the printer as it is.
     */
    private fun ensureReady() {
        val pm = FinancialEngine.getPrinterManager()
        val status = pm?.getPrinterStatus() ?: return
        if (status < 0) safeOpen()
    }

    /**
     * A nonzero return from open leads to one forced close and reopen; exceptions are logged
     * rather than thrown.
     */
    private fun safeOpen() {
        try {
            val pm = FinancialEngine.getPrinterManager() ?: return
            val ret = pm.open()
            if (ret != 0) {
                Log.d(TAG, "Error opening printer: $ret")
                FinancialEngine.getPrinterManager()?.forcedClose()
                FinancialEngine.getPrinterManager()?.open()
            }
        } catch (e: Exception) {
            Log.e(TAG, e.localizedMessage ?: "")
        }
    }

    /**
     * Polls the printer until it returns to status 0 or 4, then calls rePrint; status 3 arms
     * needsReprintForNoPaper so that rePrint will act.
     */
    private fun resumePrintIfNeed(context: Context) {
        val status = FinancialEngine.getPrinterManager()?.getPrinterStatus()
        Log.d(TAG, "resumePrintIfNeed: $status")

        // A LifecycleOwner context ties the poll to its lifecycleScope, so it is cancelled with
        // that owner; any other context falls back to GlobalScope, where the loop runs until
        // status 0 or 4 appears.
        if (context is LifecycleOwner) {
            context.lifecycleScope.launch {
                delay(1000)
                // Poll the printer every second until it is ready again
                while (true) {
                    Log.d(TAG, "status: ${FinancialEngine.getPrinterManager()?.getPrinterStatus()}")
                    FinancialEngine.getPrinterManager()?.let { pm ->
                        if (pm.getPrinterStatus() == 0 || pm.getPrinterStatus() == 4) {
                            // Ends the loop whether or not rePrint actually printed, because
                            // rePrint checks the flag itself.
                            rePrint(context)
                            return@launch
                        } else if (pm.getPrinterStatus() == 3) {
                            // Status 3 only sets the flag and the loop goes on; any status other
                            // than 0, 3 or 4 just waits another second.
                            needsReprintForNoPaper = true
                        }
                    }

                    delay(1000)
                } }
        } else {
            // Same loop as above without lifecycle cancellation, so it keeps running until the
            // printer reports 0 or 4.
            GlobalScope.launch {
                delay(1000)
                // Poll the printer every second until it is ready again
                while (true) {
                    Log.d(TAG, "status: ${FinancialEngine.getPrinterManager()?.getPrinterStatus()}")
                    FinancialEngine.getPrinterManager()?.let { pm ->
                        if (pm.getPrinterStatus() == 0 || pm.getPrinterStatus() == 4) {
                            rePrint(context)
                            return@launch
                        } else if (pm.getPrinterStatus() == 3) {
                            needsReprintForNoPaper = true
                        }
                    }

                    delay(1000)
                } }
        }
    }

    /**
     * Moves the queued items into the printer manager and then starts printing; any exception is
     * swallowed, so callers get no failure signal from this method.
     */
    override fun flush(context: Context) {
        try {
            printReceipts(context)

            val cb = object : IPrintResultCallback {
                override fun onError(error: Int, msg: String?) {
                    Log.d(TAG, msg ?: "")
                    when (error) {
                        -50005 -> {
                            // Error -50005 goes straight to polling for recovery.
                            resumePrintIfNeed(context)
                        }

                        -50003 -> {
                            // Error -50003 first force-closes and reopens the printer and then
                            // polls; a throw here skips the poll.
                            try {
                                FinancialEngine.getPrinterManager()?.forcedClose()
                                FinancialEngine.getPrinterManager()?.open()
                                resumePrintIfNeed(context)
                            } catch (ignored: Throwable) {
                            }
                        }
                    }
                }

                override fun onFinish() {

                }
            }

            // Must come after printReceipts so the lines added to the manager are part of this
            // print job.
            FinancialEngine.getPrinterManager()?.startPrint(cb)
        } catch (_: Throwable) {
        }
    }

    /**
     * Returns early on an empty queue, so no empty save is written and no lines are added.
     */
    fun printReceipts(context: Context) {
        if (receipts.isEmpty()) {
            return
        }

        // Saving before conversion means the exact items of this job stay on disk for rePrint
        // after an error.
        saveReceipts(context, receipts)

        for (receipt in receipts) {
            when (receipt.type) {
                // Headings are centered, bold and size 30; a null text adds nothing.
                PosReceiptType.HEADING -> {
                    receipt.text?.let {
                        FinancialEngine.getPrinterManager()?.addText(
                            TextPrintLine(
                                it,
                                ConstantPrinter.Align.CENTER,
                                HEADING_SIZE.toFloat(),
                                true
                            )
                        )
                    }
                }

                PosReceiptType.SUBHEADING -> {
                    receipt.text?.let {
                        FinancialEngine.getPrinterManager()?.addText(
                            TextPrintLine(
                                it,
                                ConstantPrinter.Align.CENTER,
                                SUB_HEADING_SIZE.toFloat(),
                                false
                            )
                        )
                    }
                }

                // A LINE without a font size uses 22 and prints left-aligned, unbolded unless bold
                // is set.
                PosReceiptType.LINE -> {
                    receipt.text?.let {
                        FinancialEngine.getPrinterManager()?.addText(
                            TextPrintLine(
                                it,
                                ConstantPrinter.Align.LEFT,
                                (receipt.fontSize ?: 22).toFloat(),
                                receipt.bold ?: false
                            )
                        )
                    }
                }

                // CENTER_LINE defaults to size 18 when no font size was given.
                PosReceiptType.CENTER_LINE -> {
                    receipt.text?.let {
                        FinancialEngine.getPrinterManager()?.addText(
                            TextPrintLine(
                                it,
                                ConstantPrinter.Align.CENTER,
                                (receipt.fontSize ?: 18).toFloat(),
                                receipt.bold ?: false
                            )
                        )
                    }
                }

                PosReceiptType.QRCODE -> {
                    receipt.text?.let {
                        val barcodePrintLine = BarcodePrintLine(
                            it,
                            200, 450,
                            ConstantPrinter.BarcodeFormat.QR_CODE
                        )
                        FinancialEngine.getPrinterManager()?.addBarcode(barcodePrintLine)
                    }
                }

                PosReceiptType.QRCODE128 -> {
                    receipt.text?.let {
                        val barcodePrintLine = BarcodePrintLine(
                            it,
                            100,
                            450,
                            ConstantPrinter.BarcodeFormat.CODE_128
                        )
                        FinancialEngine.getPrinterManager()?.addBarcode(barcodePrintLine)
                    }
                }

                // The image item is turned into a bitmap with the given context at print time, not
                // when it is queued.
                PosReceiptType.IMAGE -> {
                    receipt.image?.let {
                        val bitmapLine = BitmapPrintLine(it.getBitmap(context))
                        FinancialEngine.getPrinterManager()?.addBitmap(bitmapLine)
                    }
                }

                // Prints a fixed run of 64 dashes with font size at least 20, so fontSize 16
                // prints at 20 and 24 prints at 24; a null count adds nothing.
                PosReceiptType.HORIZONTAL_LINE -> {
                    receipt.count?.let { count ->
                        val line = "-".repeat(DEFAULT_LINE_CHARS)
                        FinancialEngine.getPrinterManager()?.addText(
                            TextPrintLine(
                                line,
                                ConstantPrinter.Align.LEFT,
                                max(receipt.fontSize ?: 20, 20).toFloat(),
                                receipt.bold ?: false
                            )
                        )
                    }
                }

                // Two texts give left and right parts, three give left, center and right, all at
                // the item's font size; any other count prints as one left-aligned line laid out
                // by buildWeightedColumns from the stored weights and aligns.
                PosReceiptType.COLUMN_TEXTS -> {
                    receipt.columnText?.let {
                        val texts = it.texts
                        val fontSize = it.fontSize
                        when (texts.size) {
                            2 -> {
                                val lineObj = TextPrintLineHelper()
                                    .setStyle(ConstantPrinter.Align.LEFT, fontSize, false)
                                    .addContent(texts[0])
                                    .setStyle(ConstantPrinter.Align.RIGHT, fontSize, false)
                                    .addContent(texts[1])
                                    .build()

                                FinancialEngine.getPrinterManager()?.addText(lineObj)
                            }

                            3 -> {
                                val lineObj = TextPrintLineHelper()
                                    .setStyle(ConstantPrinter.Align.LEFT, fontSize, false)
                                    .addContent(texts[0])
                                    .setStyle(ConstantPrinter.Align.CENTER, fontSize, false)
                                    .addContent(texts[1])
                                    .setStyle(ConstantPrinter.Align.RIGHT, fontSize, false)
                                    .addContent(texts[2])
                                    .build()
                                FinancialEngine.getPrinterManager()?.addText(lineObj)
                            }

                            else -> {
                                FinancialEngine.getPrinterManager()?.addText(
                                    TextPrintLine(
                                        buildWeightedColumns(texts, it.weights, it.aligns, DEFAULT_LINE_CHARS),
                                        ConstantPrinter.Align.LEFT,
                                        fontSize.toFloat(),
                                        false
                                    )
                                )
                            }
                        }
                    }
                }

                PosReceiptType.EMPTY -> {
                }

                // FEEDBACK advances five lines while NEWLINE advances one.
                PosReceiptType.FEEDBACK -> {
                    FinancialEngine.getPrinterManager()?.wrapLine(5)
                }

                PosReceiptType.NEWLINE -> {
                    FinancialEngine.getPrinterManager()?.wrapLine(1)
                }
            }
        }
        // Clean history
        receipts = arrayOf()

    }

    /**
     * Splits lineChars across columns by weight; for 3 texts, weights [1,1,1] and 64 chars, each
     * part is floor(64/3)=21 and the last becomes max(21, 64-42)=22.
     */
    private fun buildWeightedColumns(
        texts: Array<String>,
        weights: IntArray?,
        aligns: IntArray?,
        lineChars: Int
    ): String {
        // Weights shorter than the text list are replaced by all ones.
        val w = if (weights == null || weights.size < texts.size) IntArray(texts.size) { 1 } else weights
        // Zero or negative weights count as 1, and the sum covers every weight, including any
        // beyond the number of texts.
        val total = w.fold(0) { acc, v -> acc + if (v <= 0) 1 else v }
        val sb = StringBuilder(lineChars)
        var used = 0
        for (i in texts.indices) {
            val weight = if (i < w.size && w[i] > 0) w[i] else 1
            val partWidth = max(1, floor((weight.toFloat() / total) * lineChars).toInt())
            val colText = texts[i]
            val colAlign = aligns?.getOrNull(i) ?: 0 // 0 left 1 center 2 right
            // The last column takes whatever width is left, so rounding loss lands there.
            val wPart = if (i == texts.lastIndex) max(partWidth, lineChars - used) else partWidth
            used += wPart
            sb.append(pad(colText, wPart, colAlign))
        }
        // Each part is at least 1 wide, so many columns can exceed lineChars; the result is cut
        // back to exactly lineChars.
        return sb.toString().take(lineChars)
    }

    /**
     * Cuts text longer than width; otherwise pads it, so "ab" at width 5 centered gives one space
     * before and two after.
     */
    private fun pad(text: String, width: Int, align: Int): String {
        if (width <= 0) return ""
        if (text.length > width) return text.substring(0, width)
        val space = width - text.length
        return when (align) {
            1 -> { // center
                val l = space / 2
                val r = space - l
                " ".repeat(l) + text + " ".repeat(r)
            }
            2 -> { // right
                " ".repeat(space) + text
            }
            else -> { // left
                text + " ".repeat(space)
            }
        }
    }

    companion object {
        /**
         * Built once on first access under a lock, which also runs init and opens the printer.
         */
        @JvmStatic
        val instance: KozenPosPrinter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            KozenPosPrinter()
        }

        /**
         * Kept in the companion so it survives between flushes; set by the status poll and cleared
         * by rePrint.
         */
        private var needsReprintForNoPaper = false
    }
}
