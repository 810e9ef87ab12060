/*
 * Routes signature checking and string encoding and decoding through Er, always passing this app's
 * PackageInfo, which is fetched once with signature data and then cached. The async and suspend
 * entry points all run on one shared single-thread dispatcher combined with NonCancellable, so Er
 * calls run one at a time in submission order and complete even if the caller is cancelled.
 */
package com.miderex.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.annotation.Keep
import com.miderex.ss.Er
import java.util.concurrent.Executors
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * 加解密工具类
 */
@Keep
object Coder {
    /**
     * One worker thread serves decodeAsync, encodeAsync and encodeSync alike, so a pending async
     * job delays a later encodeSync call.
     */
    private val single = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * Context中获取PackageInfo信息
     */
    private var myPackageInfo: PackageInfo? = null

    @SuppressLint("PackageManagerGetSignatures")
    internal fun getPackageInfo(context: Context?): PackageInfo? {
        // Only a non-null result is kept; while it is still null, for example after a call with a
        // null context, each later call retries the lookup.
        if (myPackageInfo == null) {
            // GET_SIGNATURES makes the returned PackageInfo carry the signing certificates that Er
            // receives alongside the context.
            myPackageInfo = context?.packageManager?.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            )
        }
        return myPackageInfo
    }

    /**
     * 验签工具方法。
     *
     * 验签成功正常返回，验签失败会抛出异常直接导致程序crash！
     */
    fun checkSignatureOrThrow(
        context: Context,
        assetManager: Any,
        processName: String?,
        signatures: List<Int>
    ) {
        // 调试用的描述，未被调用
        val signatureLogger: () -> String = {
            "context=${context}, asset=${assetManager}" + " packageInfo=" + getPackageInfo(context)
        }
        // Only a result of exactly 1 counts as a pass; any other value falls through to the throw.
        if (Er.repp(context, getPackageInfo(context), assetManager) == 1) {
            return
        }
        // processName and signatures appear only in this message; neither is passed to Er.repp.
        throw IllegalStateException("$processName-$signatures check signature failed!")
    }

    /**
     * 异步线程解密成字符串
     *
     * @param payloadKey 解密使用的密钥
     */
    fun decodeAsync(context: Context?, payloadData: String?, payloadKey: String?): Deferred<String?> =
        GlobalScope.async(
            context = single + NonCancellable,
            block = {
                Er.decode(context, getPackageInfo(context), payloadData, payloadKey)
            })

    /**
     * 异步线程编码成字符串
     */
    fun encodeAsync(context: Context?, payloadData: String?): Deferred<String?> = GlobalScope.async(
        context = single + NonCancellable,
        block = {
            Er.encode(
                context,
                getPackageInfo(context),
                payloadData,
                "YOUR_AES_KEY",
                true
            )
        })

    /**
     * 编码为字符串。
     *
     * @param str 需要编码的数据。
     * @param aesKey 编码使用的AES密钥。
     * @param withHead 是否包含头。
     */
    suspend fun encodeSync(
        context: Context?,
        str: String?,
        aesKey: String?,
        withHead: Boolean
    ): String {
        // NonCancellable lets the encode finish and return even if the calling coroutine is
        // cancelled while waiting on the single thread.
        return withContext(single + NonCancellable) {
            Er.encode(context, getPackageInfo(context), str, aesKey, withHead)
        }
    }
}
