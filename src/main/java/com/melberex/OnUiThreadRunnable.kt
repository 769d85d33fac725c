package com.melberex

/**
 * Runnable for executing actions on UI thread
 */
internal class OnUiThreadRunnable(private val block: () -> Unit) : Runnable {

    /**
     * Only adapts a lambda to Runnable; whoever posts it picks the thread.
     */
    override fun run() {
        block()
    }
}
