/*
 * Passes connectivity changes on to registered listeners. The first addListener for the app
 * context makes this object ConnectivityReceiver's listener and registers a receiver for the
 * connectivity broadcast. Each change then reads the active network's type name and calls every
 * listener.
 */
package com.valvatec.base.helper

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.valvatec.cloud.ConnectivityReceiver
import core.CommonEnv
import java.util.concurrent.CopyOnWriteArraySet

/** Tells its listeners when the network comes and goes, as the app's ConnectivityReceiver hears it. */
object NetworkMonitor : ConnectivityReceiver.NetworkListener {
    interface Listener {
        fun onDisconnected()
        fun onConnected(type: String)
    }

    /**
     * A copy-on-write set lets a listener be added while a change is being delivered, and a
     * listener added twice is kept once.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()
    private var registeredIn: Context? = null

    fun addListener(listener: Listener) {
        listeners += listener
        val context = CommonEnv.getContext()
        // Registration happens once per context; later listeners only join the set.
        if (registeredIn === context) return
        registeredIn = context
        ConnectivityReceiver.setListener(this)
        val receiver = ConnectivityReceiver()
        // The connectivity broadcast is sticky; without one yet, the receiver is told the state now.
        if (context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)) == null) {
            Handler(Looper.getMainLooper()).post { receiver.onReceive(context, Intent(ConnectivityManager.CONNECTIVITY_ACTION)) }
        }
    }

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        val manager = CommonEnv.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val type = manager.activeNetworkInfo?.typeName.orEmpty()
        listeners.forEach { if (isConnected) it.onConnected(type) else it.onDisconnected() }
    }
}
