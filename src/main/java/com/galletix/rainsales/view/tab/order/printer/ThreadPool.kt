package com.galletix.rainsales.view.tab.order.printer

import java.util.concurrent.Executors

/**
 * One worker thread, so a print task queued after openPort runs once the port is open.
 */
class ThreadPool private constructor() {

    private val executor = Executors.newSingleThreadExecutor()

    fun addTask(task: Runnable) {
        executor.execute(task)
    }

    fun stopThreadPool() {
        executor.shutdown()
        instance = null
    }

    companion object {
        private var instance: ThreadPool? = null

        @Synchronized
        fun getInstantiation(): ThreadPool {
            if (instance == null) instance = ThreadPool()
            return instance!!
        }
    }
}
