/*
 * Turns connectivity broadcasts into a yes-or-no callback. Each received broadcast asks the system
 * ConnectivityManager whether an active network is connected or connecting, and passes the answer
 * to one listener held in the companion object. Broadcasts that arrive before a listener is set
 * are ignored.
 */
package com.valvatec.cloud

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

class ConnectivityReceiver : BroadcastReceiver() {
    interface NetworkListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }

    companion object {
        /**
         * Shared by every receiver instance. Setting a new listener replaces the old one, and null
         * turns notifications off.
         */
        private var listener: NetworkListener? = null
        /**
         * 设置连接监听器
         * @param listener 实现了NetworkListener接口的对象
         */
        fun setListener(listener: NetworkListener?) {
            Companion.listener = listener
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (listener != null) {
            val isConnected = isNetworkConnected(context!!)
            listener!!.onNetworkConnectionChanged(isConnected)
        }
    }

    /**
     * 检查网络连接状态
     * @param context 上下文
     * @return 是否有网络连接
     */
    fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }
}
