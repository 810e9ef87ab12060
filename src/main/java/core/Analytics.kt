/*
 * Every public method funnels into record, which builds one text line, appends it to the shared
 * events list and writes it to logcat. The named methods differ only in the label that leads the
 * line and in how they pass their arguments along. Null values are dropped from the line, so
 * optional parameters that are left unset leave no trace.
 */
package core

import android.util.Log

/**
 * The app's analytics: every call is recorded in [events], in order, as "name(values)", and logged.
 * Screens call it under many method names; each one only records what it is given.
 */
object Analytics {
    /**
     * Synchronized so that callers on any thread can append; it only grows, and nothing here
     * clears it.
     */
    val events: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /**
     * Both this property and tracker return the object itself, for callers that look for either
     * name.
     */
    val instance get() = this
    val tracker get() = this

    fun record(name: String, vararg values: Any?) {
        // The values are joined with ", ": record("track", "open", null, 3) gives "track(open,
        // 3)".
        val line = "$name(${values.filterNotNull().joinToString()})"
        events.add(line)
        Log.d("Analytics", line)
    }

    /**
     * checkInDays goes after the varargs, and when it is null it disappears from the line.
     */
    fun track(action: String, vararg values: Any?, checkInDays: Int? = null) =
        record("track", action, *values, checkInDays)

    /**
     * reservedValue and type come last, in that order, and are dropped when they are null.
     */
    fun logEvent(action: String, vararg values: Any?, reservedValue: Int? = null, type: Any? = null) =
        record("logEvent", action, *values, reservedValue, type)

    /**
     * The fields appear in parameter order with the unset ones skipped: trackUserAction("tap",
     * page = "home") records "trackUserAction(tap, home)".
     */
    fun trackUserAction(
        action: String, page: String? = null, source: String? = null, canShow: Boolean? = null,
        hadAd: Boolean? = null, credits: Int? = null, adReady: Boolean? = null,
    ) = record("trackUserAction", action, page, source, canShow, hadAd, credits, adReady)

    fun trackImpression(contentName: String, contentId: String, contentGroup: String, contentType: String, pageName: String) =
        record("trackImpression", contentName, contentId, contentGroup, contentType, pageName)

    /**
     * These methods pass their arguments through unchanged, with no names or checks; only the
     * label differs.
     */
    fun trackPage(vararg values: Any?) = record("trackPage", *values)
    fun trackEvent(vararg values: Any?) = record("trackEvent", *values)
    fun trackClick(vararg values: Any?) = record("trackClick", *values)
    fun trackResult(vararg values: Any?) = record("trackResult", *values)
    fun trackInput(vararg values: Any?) = record("trackInput", *values)
    fun trackAction(vararg values: Any?) = record("trackAction", *values)
    fun trackShow(vararg values: Any?) = record("trackShow", *values)
    fun logPageShow(vararg values: Any?) = record("logPageShow", *values)
    fun logPurchaseEvent(vararg values: Any?) = record("logPurchaseEvent", *values)
    fun logClick(vararg values: Any?) = record("logClick", *values)
    fun logEventFrom(vararg values: Any?) = record("logEventFrom", *values)
    fun logAction(vararg values: Any?) = record("logAction", *values)
    fun logShortcutCount(vararg values: Any?) = record("logShortcutCount", *values)
    fun logBookmarkCount(vararg values: Any?) = record("logBookmarkCount", *values)
    fun logTabCount(vararg values: Any?) = record("logTabCount", *values)
    fun logDialog(vararg values: Any?) = record("logDialog", *values)
    fun logResult(vararg values: Any?) = record("logResult", *values)
    fun logPageEvent(vararg values: Any?) = record("logPageEvent", *values)
    fun logStart(vararg values: Any?) = record("logStart", *values)
    fun logFailure(vararg values: Any?) = record("logFailure", *values)
    fun click(vararg values: Any?) = record("click", *values)
    fun clickWithLabel(vararg values: Any?) = record("clickWithLabel", *values)
    fun report(vararg values: Any?) = record("report", *values)
    fun reportEvent(vararg values: Any?) = record("reportEvent", *values)
    fun reportValue(vararg values: Any?) = record("reportValue", *values)
    fun reportAction(vararg values: Any?) = record("reportAction", *values)
    /**
     * A map that is given appears through its own toString, inside the same parentheses.
     */
    fun event(name: String, pageName: String, extra: Map<String, Any?>? = null) = record("event", name, pageName, extra)
    fun pageShow(vararg values: Any?) = record("pageShow", *values)
    fun onDownloadAdded(vararg values: Any?) = record("onDownloadAdded", *values)
}
