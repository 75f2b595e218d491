/*
 * Exercises the Kozen printer through IPosPrinter and checks each job by the rows the shared
 * PrinterManager keeps in printed. Print calls only queue rows, and flush sends them. Paper and
 * open state are toggled on the manager to drive the error paths, where a failed job must come
 * back once the status returns to 0. The manager and the printer are shared singletons, so setUp
 * resets them before each test.
 */
package com.telvomex.pos_printer

import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.kozen.financial.engine.FinancialEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class KozenPosPrinterTest {
    /**
     * A context that is also a LifecycleOwner; createUnsafe skips the registry's main-thread
     * check, and the state is never moved past its initial one.
     */
    private class OwnerContext(base: Context) : ContextWrapper(base), LifecycleOwner {
        override val lifecycle: Lifecycle = LifecycleRegistry.createUnsafe(this)
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private val pm = FinancialEngine.getPrinterManager()
    private lateinit var printer: IPosPrinter

    @Before
    fun setUp() {
        // The factory hands back the same instance each time, so this flush drains rows an earlier
        // test left queued, and clearing printed afterwards starts every test from an empty log.
        printer = PosPrinterFactory.createPosPrinter(PosPrinterDeviceType.KOZEN)!!
        pm.hasPaper = true
        printer.flush(context)
        pm.printed.clear()
    }

    /**
     * Advances the main looper's clock and runs the tasks that fall due in that span, with no real
     * waiting.
     */
    private fun idleMainLooper(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun factoryGivesTheOpenedKozenPrinterForKozenOnly() {
        assertSame(KozenPosPrinter.instance, printer)
        // Status 0 means opened and with paper.
        assertEquals(0, pm.getPrinterStatus())
        assertNull(PosPrinterFactory.createPosPrinter(PosPrinterDeviceType.UNKNOW))
    }

    @Test
    fun styledTextReachesThePrinterInOrderOnFlush() {
        printer.printHeading("Shop")
        printer.printSubHeading("Branch")
        printer.printLine("", 22, true)
        printer.printLineCenter("Thanks", 20)
        printer.printHorizontalLine(10, 16)
        printer.printNewline()
        printer.paperFeed()
        assertTrue(pm.printed.isEmpty())
        printer.flush(context)
        // An empty text still makes a row, which ends in the separator space; the six empty rows
        // come from the newline and the feed together.
        assertEquals(
            listOf("[CENTER 30.0 bold] Shop", "[CENTER 24.0] Branch", "[LEFT 22.0 bold] ", "[CENTER 20.0] Thanks",
                "[LEFT 20.0] " + "-".repeat(64)) + List(6) { "" },
            pm.printed
        )
    }

    @Test
    fun barcodesPrintTheirContentAndEmptyContentQueuesNothing() {
        printer.printQr("Q1")
        // Empty content adds no row; sizes read width by height.
        printer.printCode128("")
        printer.printCode128("C1")
        printer.printQr("")
        printer.flush(context)
        assertEquals(listOf("[QR_CODE 450x200] Q1", "[CODE_128 450x100] C1"), pm.printed)
    }

    @Test
    fun columnRowsPrintByTheirCount() {
        printer.printColumnTexts(arrayOf("Coffee", "9.50"), intArrayOf(1, 1), intArrayOf(0, 2), 22)
        // The empty row adds nothing, so four calls give three rows, with cells joined by single
        // spaces.
        printer.printColumnTexts(arrayOf(), intArrayOf(), intArrayOf(), 22)
        printer.printColumnTexts(arrayOf("2", "Bagel", "6.00"), intArrayOf(1, 1, 1), intArrayOf(0, 1, 2), 22)
        printer.printColumnTexts(arrayOf("A", "B", "C", "D"), intArrayOf(2, 1, 1, 0), intArrayOf(0, 1, 2), 20)
        printer.flush(context)
        // Weight 0 counts as 1, so the widths are 25, 12, 12 and the rest, 15; the missing align is left.
        val weighted = "A".padEnd(25) + " ".repeat(5) + "B" + " ".repeat(6) + "C".padStart(12) + "D".padEnd(15)
        assertEquals(
            listOf("[LEFT 22.0] Coffee [RIGHT 22.0] 9.50", "[LEFT 22.0] 2 [CENTER 22.0] Bagel [RIGHT 22.0] 6.00",
                "[LEFT 20.0] $weighted"),
            pm.printed
        )
    }

    @Test
    fun logoIsDecodedFromTheDrawable() {
        printer.printImage(PosReceiptImageType.TELVOMEX)
        printer.flush(context)
        assertEquals(listOf("[BITMAP 96x96]"), pm.printed)
    }

    @Test
    fun preparedItemsPrintAfterWhatWasQueued() {
        printer.printLine("first", 22, false)
        printer.addReceipts(arrayOf(
            PosReceiptItem.text(PosReceiptType.CENTER_LINE, "centred"),
            PosReceiptItem.empty(),
            PosReceiptItem.text(PosReceiptType.LINE, "plain"),
        ))
        printer.flush(context)
        // The empty item adds no row, and CENTER_LINE prints centred at size 18 after the earlier
        // row.
        assertEquals(listOf("[LEFT 22.0] first", "[CENTER 18.0] centred", "[LEFT 22.0] plain"), pm.printed)
    }

    @Test
    fun savedReceiptPrintsOnceWhenPaperIsBackInTheOwnersScope() {
        val owner = OwnerContext(context)
        printer.printLine("again", 22, false)
        // Out of paper, startPrint drops the job with error -50005, so the row can only come back
        // from the saved copy, and it must print once, not once per call.
        pm.hasPaper = false
        printer.flush(owner)
        printer.rePrint(owner)
        assertTrue(pm.printed.isEmpty())
        // One second passes with no paper, then five with paper back, in which the retry must run.
        idleMainLooper(1)
        pm.hasPaper = true
        idleMainLooper(5)
        assertEquals(listOf("[LEFT 22.0] again"), pm.printed)
    }

    @Test
    fun savedReceiptPrintsWhenPaperIsBackForAPlainContext() {
        printer.printLine("again", 22, false)
        pm.hasPaper = false
        printer.flush(context)
        // This test waits in real time instead of idling the main looper; the loop polls for up to
        // 5 s (50 times 100 ms).
        Thread.sleep(2500)
        assertTrue(pm.printed.isEmpty())
        pm.hasPaper = true
        for (i in 0 until 50) {
            if (pm.printed.isNotEmpty()) break
            Thread.sleep(100)
        }
        assertEquals(listOf("[LEFT 22.0] again"), pm.printed)
    }

    @Test
    fun closedPrinterIsReopenedOnFlush() {
        printer.printLine("lost", 22, false)
        // forcedClose sets the status to -1; flush must reopen the printer, yet the row queued
        // before the close is not printed.
        pm.forcedClose()
        printer.flush(OwnerContext(context))
        assertEquals(0, pm.getPrinterStatus())
        assertTrue(pm.printed.isEmpty())
    }

    @Test
    fun postRunsOnTheWorkerThread() {
        val done = CountDownLatch(1)
        var threadName = ""
        printer.post {
            threadName = Thread.currentThread().name
            done.countDown()
        }
        // The latch bounds the wait to 5 s and makes the name written on the worker visible here.
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals("KozenPrinter", threadName)
    }

    @Test
    fun disconnectClosesAndTheNextPrintCallReopens() {
        printer.disconnect()
        assertTrue(pm.getPrinterStatus() < 0)
        // A print call alone must reopen the printer, before any flush.
        printer.printLine("x", 22, false)
        assertEquals(0, pm.getPrinterStatus())
        printer.flush(context)
        assertEquals(listOf("[LEFT 22.0] x"), pm.printed)
    }
}
