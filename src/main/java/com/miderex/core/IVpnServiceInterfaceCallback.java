/*
 * Declares the callbacks the VPN service makes back into the app: running state, hosts, log
 * counts, traffic and quality results. Stub attaches itself under its descriptor, so a Binder
 * built from it answers queryLocalInterface with itself.
 */
package com.miderex.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import com.miderex.core.analyse.Traffic;
import com.miderex.core.model.Proxy;
import com.miderex.core.model.ProxyQos;
import com.miderex.core.model.RealTimeTrafficLog;
import java.util.List;

/** The service's callbacks to the app, written by hand like IVpnServiceInterface. */
public interface IVpnServiceInterfaceCallback extends IInterface {
    void onRunningStateChange(int state);

    void host(String host);

    void logCount(String source);

    void onTrafficUpdate(Traffic traffic, Proxy proxy, long duration);

    void onQosResult(String key, List<ProxyQos> qosList);

    void onConnectionClosed(Traffic traffic, Proxy proxy, int stopReason, long duration);

    void onRealtimeTrafficUpdate(Traffic traffic, RealTimeTrafficLog trafficLog, long delay, int count);

    abstract class Stub extends Binder implements IVpnServiceInterfaceCallback {
        /**
         * The descriptor must equal the string passed to queryLocalInterface, or that lookup
         * returns null.
         */
        private static final String DESCRIPTOR = "com.miderex.core.IVpnServiceInterfaceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
