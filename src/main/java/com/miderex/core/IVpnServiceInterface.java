package com.miderex.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import com.miderex.core.model.Proxy;
import com.miderex.core.model.ProxyHostConfig;
import com.miderex.core.model.RealTimeTrafficLog;
import java.util.List;

/**
 * The calls that the app makes into the VPN service. Written by hand in the form the aidl tool
 * gives; the service runs in the app's process, so a binder is used through its local interface.
 */
public interface IVpnServiceInterface extends IInterface {
    int getRunningState();

    void registerCallback(IVpnServiceInterfaceCallback callback);

    void startProxies(RealTimeTrafficLog log, ProxyHostConfig hostConfig, boolean enableNotification, List<Proxy> proxies);

    void stopVpn(int reason);

    void replaceOtherVpn();

    void changeProxyApps(List<String> apps, List<String> disallowApps, boolean restart);

    void changeVpnSettings(boolean smoothCasting, boolean useSystemDns);

    boolean switchHostMode(int mode, List<String> hosts);

    void addHostToLocalResolve(String host);

    boolean bypassHost(String host);

    void addDnsForHost(String host, List<String> dnsList);

    boolean bypassHosts(List<String> hosts);

    boolean removeAllBypassHosts();

    boolean addWhiteListHosts(List<String> hosts);

    boolean removeWhiteListHosts(List<String> hosts);

    boolean reset2PassAllHosts();

    void getQos(String key, List<Proxy> proxies);

    abstract class Stub extends Binder implements IVpnServiceInterface {
        private static final String DESCRIPTOR = "com.miderex.core.IVpnServiceInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVpnServiceInterface asInterface(IBinder binder) {
            return binder == null ? null : (IVpnServiceInterface) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
