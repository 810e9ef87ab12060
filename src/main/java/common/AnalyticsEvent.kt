package common

import core.Analytics

/** One analytics event with its parameters, recorded through [Analytics] when reported. */
class AnalyticsEvent private constructor(private val name: String) {
    private val params = LinkedHashMap<String, String?>()

    fun put(key: String, value: String?) = apply { params[key] = value }

    fun report() = Analytics.report(name, params)

    companion object {
        @JvmStatic
        fun create(name: String) = AnalyticsEvent(name)

        /** A one-off event; [flag] tells a first (true) from a later report. */
        fun report(flag: Boolean, name: String) = create(name).put("flag", flag.toString()).report()

        fun track(flag: Boolean, name: String) = report(flag, name)

        fun send(flag: Boolean, name: String) = report(flag, name)
    }
}
