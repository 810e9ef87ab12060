package vault.common.task

import java.util.concurrent.ConcurrentLinkedQueue

/** The vault's queue of jobs, which VaultForegroundService takes and runs one by one. */
object TaskHub {
    val worker get() = this
    private val queue = TaskQueue()

    fun taskQueue() = queue

    class TaskQueue {
        private val tasks = ConcurrentLinkedQueue<ProgressTask>()

        fun add(task: ProgressTask) = tasks.add(task)

        fun nextTask(): ProgressTask? = tasks.poll()
    }
}
