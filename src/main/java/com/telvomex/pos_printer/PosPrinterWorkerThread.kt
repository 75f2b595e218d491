/*
 * A named worker thread with its own looper; once prepareHandler has run after start, each task
 * handed to postTask runs on this thread, one after another in the order posted.
 */
package com.telvomex.pos_printer

import android.os.Handler
import android.os.HandlerThread

class PosPrinterWorkerThread(name: String) : HandlerThread(name) {
    private lateinit var handler: Handler

    /**
     * Must follow start(); getLooper waits until the thread's looper is ready.
     */
    fun prepareHandler() {
        handler = Handler(looper)
    }

    fun postTask(runnable: Runnable) {
        handler.post(runnable)
    }
}
