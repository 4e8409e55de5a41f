// Publisher helper (img_loader library): background pools; RUN_NOW starts at once, local image work
// and network work each queue on their own threads.
package com.ixtafen.img_loader.thread

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

object ImageTaskExecutor {
    private val daemon = ThreadFactory { r -> Thread(r, "image-task").apply { isDaemon = true } }
    private val now: ExecutorService = Executors.newCachedThreadPool(daemon)
    private val local: ExecutorService = Executors.newFixedThreadPool(3, daemon)
    private val http: ExecutorService = Executors.newFixedThreadPool(2, daemon)

    @JvmStatic
    fun execute(task: Runnable, priority: Priority = Priority.RUN_NOW) {
        when (priority) {
            Priority.RUN_NOW -> now
            Priority.LOCAL_IMG_TASK -> local
            Priority.HTTP_TASK -> http
        }.execute(task)
    }
}
