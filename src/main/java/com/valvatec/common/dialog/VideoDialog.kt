/*
 * Shows a dialog with an optional drawable loaded through Glide, a title, a description and up to
 * two buttons. The chained setters only store values in fields. Those values reach the views only
 * when onActivityCreated runs, which comes after onCreateView has inflated the layout and
 * onViewCreated has wired the button clicks. Every setter except setCanCancel must therefore be
 * called before the dialog is shown. Both button handlers dismiss the dialog first and then pass
 * the clicked view to the matching callback, if one is set.
 */
package com.valvatec.common.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.valvatec.R
import com.valvatec.common.onSingleClick

class VideoDialog : BaseDialog() {

    /**
     * A value of -1 means no drawable, so onActivityCreated hides the image view instead of
     * loading anything.
     */
    private var videoResId = -1
    private var titleText: String? = null
    private var infoText: CharSequence? = null
    private var negativeText: String? = null
    private var positiveText: String? = null
    private var positiveCallback: ((View) -> Unit)? = null
    private var negativeCallback: ((View) -> Unit)? = null



    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A null or empty label hides the button entirely, so setNegativeButton("") removes it;
        // the same rule applies to the positive button and the title below.
        if (negativeText.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.dialog_negative).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.dialog_negative).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.dialog_negative).text = negativeText
        }

        if (positiveText.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.dialog_positive).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.dialog_positive).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.dialog_positive).text = positiveText
        }

        if(titleText.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.title).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.title).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.title).text = titleText
        }

        // Any id other than -1 is handed to Glide as a drawable resource, and the image view is
        // made visible first so the loaded result can be seen.
        if(videoResId != -1) {
            requireView().findViewById<AppCompatImageView>(R.id.image).visibility = View.VISIBLE
            Glide.with(this).load(videoResId).into(requireView().findViewById<AppCompatImageView>(R.id.image))
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.image).visibility = View.GONE
        }

        // This is set even when infoText is null, which leaves the description blank rather than
        // hiding it.
        requireView().findViewById<TextView>(R.id.description).text = infoText
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(com.pelvobex.cal.privacy.R.layout.dialog_guide_video, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Dismissal is requested before the callback runs, and dismissAllowingStateLoss avoids the
        // exception a plain dismiss throws once the host state has been saved.
        requireView().findViewById<TextView>(R.id.dialog_positive).onSingleClick {
            dismissAllowingStateLoss()
            positiveCallback?.invoke(it)
        }
        requireView().findViewById<TextView>(R.id.dialog_negative).onSingleClick {
            dismissAllowingStateLoss()
            negativeCallback?.invoke(it)
        }
    }

    /**
     * Unlike the other setters, this writes isCancelable immediately instead of waiting for the
     * view lifecycle.
     */
    fun setCanCancel(can: Boolean): VideoDialog {
        this.isCancelable = can
        return this
    }

    fun setInfo(info: CharSequence?): VideoDialog {
        this.infoText = info
        return this
    }

    fun setNegativeButton(negative: String?): VideoDialog {
        this.negativeText = negative
        return this
    }

    fun setNegativeCallback(callback: ((View) -> Unit)?): VideoDialog {
        this.negativeCallback = callback
        return this
    }

    fun setPositiveButton(positive: String?): VideoDialog {
        this.positiveText = positive
        return this
    }

    fun setPositiveCallback(callback: ((View) -> Unit)?): VideoDialog {
        this.positiveCallback = callback
        return this
    }

    fun setTitle(title: String?): VideoDialog {
        this.titleText = title
        return this
    }

    fun setVideo(@DrawableRes videoResId: Int): VideoDialog {
        this.videoResId = videoResId
        return this
    }

}
