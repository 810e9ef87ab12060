package core

import android.content.pm.ApplicationInfo

/** Build switches: DEBUG is on in a debuggable build. */
object FeatureFlags {
    val DEBUG get() = CommonEnv.getContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
