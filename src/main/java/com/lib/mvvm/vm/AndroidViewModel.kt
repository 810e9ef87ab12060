package com.lib.mvvm.vm

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * A view model that knows its context and reaches its view in two ways: string-keyed events that
 * the view handles (fireEvent / bindVmEventHandler), and values that bound views show
 * (setBindingValue / bind). Both may be called from any thread; the view hears them on the main one.
 */
open class AndroidViewModel(@SuppressLint("StaticFieldLeak") val context: Context) : ViewModel() {

    /** A view (or list) that shows the values set under its key. */
    fun interface Binding {
        fun onValue(value: Any?)
    }

    private val main = Handler(Looper.getMainLooper())
    private val events = HashMap<String, MutableLiveData<Any?>>()
    private val bindings = HashMap<String, Any>()
    private val values = HashMap<String, Any?>()

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    private fun event(key: String) = events.getOrPut(key) { MutableLiveData() }

    fun fireEvent(key: String, value: Any?) = onMain { event(key).value = value }

    @Suppress("UNCHECKED_CAST")
    fun <T> bindVmEventHandler(owner: LifecycleOwner, key: String, handler: (T?) -> Unit) =
        event(key).observe(owner) { handler(it as T?) }

    /** For handlers that don't name the value's type. */
    @JvmName("bindVmEventHandlerAny")
    fun bindVmEventHandler(owner: LifecycleOwner, key: String, handler: (Any?) -> Unit) =
        bindVmEventHandler<Any>(owner, key, handler)

    fun setBindingValue(key: String, value: Any?) = onMain {
        values[key] = value
        (bindings[key] as? Binding)?.onValue(value)
    }

    /** Binds [binding] to [key]; a value set before it is shown at once. */
    fun bind(key: String, binding: Any) {
        bindings[key] = binding
        if (key in values) (binding as? Binding)?.onValue(values[key])
    }

    fun getBinding(key: String): Any? = bindings[key]
}
