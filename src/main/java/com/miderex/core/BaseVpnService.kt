package com.miderex.core

import android.os.ParcelFileDescriptor
import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyQos
import kotlin.comparisons.compareValues
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import z1.CoroutineBuilders
import z1.CoroutineScope
import z1.DispatcherHolder
import z1.DnsGuardTag
import z1.HostEntryFormatter
import z1.QosDispatcherGroup
import java.io.File

class BaseVpnService {
    class ProxyQosTestCoroutine(private val service: BaseVpnService, private val proxy: Proxy, private val dispatcherGroup: QosDispatcherGroup, private val processDir: File) {
        suspend operator fun invoke(): Triple<Proxy, ProxyQos, HashMap<String, String>> {
            val (metrics, hosts) = service.testDnsQos(proxy, dispatcherGroup, service.qosDispatcher, processDir)
            // Arguments are positional, so metrics[1] comes before metrics[0] to match ProxyQos's
            // parameter order. The last value is rounded up, e.g. 2.1 becomes 3.
            return Triple(
                proxy,
                ProxyQos(
                    proxy.host,
                    proxy.password,
                    proxy.port,
                    proxy.method,
                    proxy.cityId,
                    proxy.vpsId,
                    proxy.abbreviation,
                    (metrics[1] as Number).toFloat(),
                    (metrics[0] as Number).toFloat(),
                    (metrics[2] as Number).toFloat(),
                    (metrics[3] as Number).toFloat(),
                    ceil((metrics[4] as Number).toFloat()).toInt()
                ),
                hosts
            )
        }
    }

    class StopVpnLambda(private val service: BaseVpnService) : () -> Unit {
        override fun invoke() { service.stopVpn(33) }
    }

    class AdHostLogMessage(private val adHosts: HashMap<String, String>) : () -> String {
        override fun invoke(): String = "set ad(mixed) host=${adHosts.entries.joinToString(" ", transform = HostEntryFormatter.instance)} to ${adHosts.hashCode()}"
    }

    // Orders by the size of the host map, largest first
    class ThirdSizeComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            // A missing host map counts as size 0, so those entries sort last.
            val sizeA = (a as Triple<*, *, HashMap<String, String>?>).third?.size ?: 0
            val sizeB = (b as Triple<*, *, HashMap<String, String>?>).third?.size ?: 0
            // Arguments are swapped so larger maps compare as smaller and sort first.
            return compareValues(sizeB, sizeA)
        }
    }

    object GuardedPollExitMessage : () -> String {
        override fun invoke(): String = "guarded process poll exit"
    }

    class EstablishVpnCoroutine(private val service: BaseVpnService, private val tunRef: Ref.ObjectRef<ParcelFileDescriptor>) {
        suspend operator fun invoke(scope: CoroutineScope) {
            // The old descriptor is closed on the IO dispatcher and awaited before a new tunnel is
            // established, so the two never overlap.
            val closeTun = CoroutineBuilders.async(scope, DispatcherHolder.io()) { TunFdCloser(service)() }
            closeTun.await()
            service.tun2socksServer?.start(scope)
            service.processPool?.load("libbcde.so")
            // Stored in the shared ref so the caller can read the new descriptor after this
            // coroutine returns.
            tunRef.element = service.establishVpn().await()
        }

        internal class TunFdCloser(private val service: BaseVpnService) {
            operator fun invoke() {
                service.tunfd?.close()
                // Cleared after closing so a later close call skips it through the null check.
                service.tunfd = null
            }
        }
    }

    class StopVpnOnErrorCoroutine(private val service: BaseVpnService) {
        operator fun invoke(e: Exception) {
            TAG
            PollExitLogMessage
            service.stopVpn(32)
        }

        private object PollExitLogMessage : () -> String {
            override fun invoke(): String = "guarded process poll exit"
        }
    }

    class ShowStoppingNotification(private val service: BaseVpnService) {
        operator fun invoke() {
            if (service.enableNotification && service.hasShownAllTimeNotification) {
                service.showStoppingNotification(service.mConfigureIntent)
            }
        }
    }

    class DisableDnsGuard(private val service: BaseVpnService) {
        operator fun invoke(scope: CoroutineScope) {
            // Without a guard there is nothing to disable or flush.
            val guard = service.dnsGuard ?: return
            DnsGuardTag.instance
            // The atomic swap turns the guard off before the flush is queued. The flush runs
            // without being awaited.
            guard.enabled.getAndSet(false)
            CoroutineBuilders.async(scope) { service.flushDnsGuard(guard) }
        }
    }

    class TunFdCloseOnStop(private val service: BaseVpnService) {
        operator fun invoke() {
            service.tunfd?.close()
            // Cleared so a repeated stop does not close the same descriptor twice.
            service.tunfd = null
        }
    }

    class ShowAllTimeNotification(private val service: BaseVpnService) {
        operator fun invoke() {
            TAG
            NotificationRestartMessage
            if (service.enableNotification && service.hasShownAllTimeNotification) {
                service.showAllTimeNotification(service.mConfigureIntent)
            }
        }

        private object NotificationRestartMessage : () -> String {
            override fun invoke(): String = "notification start again"
        }
    }
}
