package vault.common.task

/** A vault job (an import, a hide, a restore) that reports its progress while it runs. */
abstract class ProgressTask {
    interface ProgressListener {
        fun onProgress(max: Int, progress: Int)
    }

    private var listener: ProgressListener? = null

    fun setProgressListener(listener: ProgressListener?) {
        this.listener = listener
    }

    protected fun publishProgress(max: Int, progress: Int) {
        listener?.onProgress(max, progress)
    }

    /** Does the work, on the caller's thread. */
    abstract fun run()
}
