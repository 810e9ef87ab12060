package base.event.bus

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * The app's event bus: one channel per key. A channel is not sticky: an observer hears only what
 * is posted after it starts to observe. Posts may come from any thread.
 */
object EventBus {
    class Channel<T> : MutableLiveData<T>() {
        private var version = 0
        private val wrappers = HashMap<Observer<in T>, Observer<T>>()

        override fun setValue(value: T) {
            version++
            super.setValue(value)
        }

        fun post(value: T) {
            if (Looper.myLooper() == Looper.getMainLooper()) setValue(value)
            else Handler(Looper.getMainLooper()).post { setValue(value) }
        }

        operator fun invoke(value: T) = post(value)

        private fun fresh(observer: Observer<in T>): Observer<T> {
            val from = version
            return Observer<T> { if (version > from) observer.onChanged(it) }.also { wrappers[observer] = it }
        }

        override fun observe(owner: LifecycleOwner, observer: Observer<in T>) = super.observe(owner, fresh(observer))

        override fun observeForever(observer: Observer<in T>) = super.observeForever(fresh(observer))

        override fun removeObserver(observer: Observer<in T>) {
            val wrapper: Observer<in T> = wrappers.remove(observer) ?: observer
            super.removeObserver(wrapper)
        }
    }

    private val channels = HashMap<String, Channel<*>>()

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T> get(key: String, type: Class<T>): Channel<T> = channels.getOrPut(key) { Channel<T>() } as Channel<T>

    fun get(key: String): Channel<Any> = get(key, Any::class.java)

    fun from(key: String) = get(key)
    fun channel(key: String) = get(key)
    fun liveEvent(key: String) = get(key)

    fun getDefault() = this

    /** Posts an event on the channel of its name: the text itself, or the class name of any other event. */
    fun post(event: Any) = get(event as? String ?: event.javaClass.name).post(event)
}
