package z1;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import com.google.gson.Gson;
import com.miderex.sdk.MyGsonFactory;
import core.CommonEnv;
import java.util.Set;

/**
 * The SDK's preferences, in the application context that CommonEnv holds.
 */
public class SdkPreferences {
    public static SdkPreferences instance;
    private final Context context = CommonEnv.INSTANCE.getContext();
    public final SharedPreferences sharedPreferences = context.getSharedPreferences("vpn_sdk", Context.MODE_PRIVATE);
    public final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    public SharedPreferences prefs() {
        return sharedPreferences;
    }

    public SharedPreferences preferences() {
        return sharedPreferences;
    }

    public Gson gson() {
        return MyGsonFactory.Companion.getGson();
    }

    // The split-tunnel lists that the app's settings store: apps kept in, or kept out of, the tunnel.
    public Set<String> getAllowedPackages() {
        return sharedPreferences.getStringSet("allowedPackages", null);
    }

    public Set<String> getDisallowedPackages() {
        return sharedPreferences.getStringSet("disallowedPackages", null);
    }
}
