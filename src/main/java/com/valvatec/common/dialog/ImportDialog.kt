/*
 * Shows a confirm dialog for importing one installed app. The caller must chain setItemInfo and
 * setFrom, and optionally setImportClick, before the view is created; if item info or source is
 * missing, the dialog dismisses itself at once. Import looks up the package's APK path through
 * PackageManager, logs success or failure, wraps the details in an ApkInfo and passes it to the
 * callback. The callback's return value decides whether the dialog closes.
 */
package com.valvatec.common.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.valvatec.R
import com.valvatec.common.setOnSafeClick
import com.valvatec.page.launcher.pojo.ApkInfo
import core.Analytics
import shared.AppItemInfo

class ImportDialog : BaseDialog() {
    private var itemInfo: AppItemInfo? = null
    private var callback: ((ApkInfo) -> Boolean)? = null
    private var from: String? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view =
            LayoutInflater.from(context).inflate(R.layout.dialog_import, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Copied into vals so the null check smart-casts them for the click lambdas below, which a
        // mutable property would not allow.
        val from = from
        val itemInfo = itemInfo
        if (from == null || itemInfo == null) {
            dismissAllowingStateLoss()
            return
        } else {
            Analytics.tracker.logDialog("import_app_dialog", from)
            requireView().findViewById<AppCompatImageView>(R.id.app_icon)
                .setImageBitmap(itemInfo.icon)
            requireView().findViewById<AppCompatImageView>(R.id.hide_icon)
                .setImageBitmap(itemInfo.icon)
            requireView().findViewById<AppCompatTextView>(R.id.title).text = itemInfo.appName
            requireView().findViewById<AppCompatTextView>(R.id.info).text =
                getString(R.string.import_app_into_hidex, itemInfo.appName)
            requireView().findViewById<TextView>(R.id.dialog_import).setOnSafeClick {
                val application = requireContext()
                val pm = application.packageManager
                // The package must still be installed when the button is tapped, because
                // getPackageInfo throws NameNotFoundException otherwise.
                val packageInfo = pm.getPackageInfo(itemInfo.packageName, 0)
                val ai = packageInfo.applicationInfo
                var appPath: String? = null
                // Prefers publicSourceDir and falls back to sourceDir, so the fail path is taken
                // only when both are null.
                if (ai.publicSourceDir != null) {
                    appPath = ai.publicSourceDir
                } else {
                    appPath = ai.sourceDir
                }
                if (appPath == null) {
                    Analytics.tracker.logResult(
                        "import_app_dialog",
                        from,
                        "import",
                        mapOf<String, String>(
                            "state" to "fail"
                        )
                    )
                    Toast.makeText(context, R.string.import_fail, Toast.LENGTH_LONG).show()
                } else {
                    Analytics.tracker.logResult(
                        "import_app_dialog",
                        from,
                        "import",
                        mapOf<String, String>(
                            "state" to "suc"
                        )
                    )
                    val apkInfo = ApkInfo(
                        packageInfo.packageName,
                        appPath,
                        ai.loadLabel(pm).toString(),
                        false,
                        ai.targetSdkVersion,
                        packageInfo.requestedPermissions
                    )
                    // With no callback, result is null and the dialog closes. A callback returning
                    // true also closes it, while false keeps it open so the caller can act first.
                    val result = callback?.invoke(apkInfo)
                    if (result == null || result) {
                        dismissAllowingStateLoss()
                    }
                }
            }
            requireView().findViewById<TextView>(R.id.dialog_cancel).setOnSafeClick {
                Analytics.tracker.logAction("import_app_dialog", from, "cancel")
                dismissAllowingStateLoss()
            }
            // Back presses and outside touches cannot dismiss it, so only the import and cancel
            // buttons close it.
            isCancelable = false
        }
    }

    /**
     * Returns this for chaining, for example
     * ImportDialog().setItemInfo(info).setFrom("list").setImportClick { true }.
     */
    fun setItemInfo(info: AppItemInfo): ImportDialog {
        this.itemInfo = info
        return this;
    }

    fun setImportClick(cb: (ApkInfo) -> Boolean): ImportDialog {
        this.callback = cb
        return this;
    }

    fun setFrom(f: String): ImportDialog {
        this.from = f
        return this
    }
}
