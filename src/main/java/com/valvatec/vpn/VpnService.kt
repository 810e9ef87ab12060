/*
 * Declares the VPN calls the app makes: setup, permission request and result, connect and
 * disconnect, a pass-host list, and the SDK version string.
 */
package com.valvatec.vpn

import android.app.Activity
import android.content.Context
import base.kit.vpn.VpnConnectConfig

interface VpnService {
    fun initVpn(context: Context)
    //判断是否已获取VPN权限
    fun hasVpnPermission(): Boolean

    //申请VPN权限   callback: 成功或者失败回调 true：成功，false：失败
    fun requestVpnPermission(activity: Activity, callback: (isSuccess: Boolean) -> Unit)
    //注册VPN权限，需要在activity#onActivtyResult中调用
    fun registerVpnPermissionResult(requestCode: Int, resultCode: Int)
    //连接VPN
    fun connectVpn(config: VpnConnectConfig)
    //断开VPN
    fun closeVpnConnect()
    //增加防止名单
    fun addPassHostList(hosts: List<String>)
    //清除防止名单
    fun removeAllPassHost()
    // 获取VPN的SDK版本号
    fun getVpnSdkVersion():String
}
