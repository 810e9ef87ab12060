/*
 * Hosts a feedback form: a text field limited to maxLength characters, an optional contact field
 * and a row of picked pictures. Each picked picture becomes an UploadModel in uploadArray, is
 * shown at once, and is uploaded straight away, being compressed first when larger than
 * maxPictureSize megabytes. UploadCallback posts each upload result to the main thread, where the
 * model is updated and the row redrawn. updateImage rebuilds the whole row from uploadArray after
 * every change, so the list index and the tile position match. Submit sends the text plus only the
 * network paths of pictures whose upload succeeded.
 */
package com.valvatec.feature.feedback.publish

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.valvatec.feature.feedback.R
import com.valvatec.feature.feedback.model.UploadModel
import com.valvatec.feature.feedback.network.FeedbackNetworkManager
import com.valvatec.feature.feedback.network.IFeedbackUploadImg

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import core.CommonEnv
import shared.NetworkUtils
import common.ToastUtil
import shared.platform.common.core.util.thread.ThreadUtils
import shared.platform.feature.support.ui.dialog.LoadingDialog
import shared.platform.feature.support.util.ImageCompressor
import core.Analytics

import java.io.File
import java.util.UUID

/**
 * One page instance owns uploadArray and the loading dialog; callbacks reach back into it through
 * updateImage and hideLoading.
 */
class FeedbackFragment : Fragment() {

    companion object {

        /**
         * Argument key read in onCreateView; its value tags every Analytics report from this page.
         */
        const val FROM = "from"

        //选择图片时发送的广播
        const val FEEDBACK_ACTION_CHOOSE_PICTURE = "com.valvatec.feature.feedback.publish.CHOOSE_PICTURE"

        /**
         * Builds the arguments Bundle the page expects, e.g. createArguments("menu") makes reports
         * use "menu" instead of the "slidebar" default.
         */
        fun createArguments(from: String): Bundle {
            val bundle = Bundle()
            bundle.putString(FROM, from)
            return bundle
        }
    }

    private var contentView: View? = null
    private var loadingDialog: LoadingDialog? = null

    /**
     * Drives both the input length filter and the "/1000" counter label, so changing it keeps the
     * two in step.
     */
    private var maxLength = 1000
    /**
     * Pixel side of each square tile; it stays 0 until the posted layout pass in onViewCreated
     * measures llImage.
     */
    private var imageSize = 0

    private val REQUEST_CODE = 1

    /**
     * Megabytes, compared against getFileSize results rather than against a picture count.
     */
    private val maxPictureSize = 3

    /**
     * Order here is display order, and deleteImage removes by this index.
     */
    private var uploadArray: MutableList<UploadModel> = ArrayList()


    private val SIZE_MB: Long = 1024 * 1024


    private var from: String = "slidebar"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.feedback_fragment_main, container, false)
        // Falls back to "slidebar" when no arguments or no FROM key were supplied.
        from = arguments?.getString(FROM) ?: from
        // Reported on every view creation, paired with the "back" report in onDestroyView.
        Analytics.report(from, "imp")
        return contentView!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Analytics.report(from, "back")
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadingDialog = LoadingDialog(context)

        // Posted so llImage has been measured. Example: width 1080 px and dp_14 = 42 px gives
        // (1080 − 168) / 4 = 228 px tiles, and with dp_24 = 72 px the row height becomes 300.
        requireView().findViewById<LinearLayout>(R.id.llImage).post {
            if (requireView().findViewById<LinearLayout>(R.id.llImage) == null) {
                return@post
            }
            val offset = context?.resources?.getDimensionPixelOffset(R.dimen.dp_14) ?: 0
            imageSize = (requireView().findViewById<LinearLayout>(R.id.llImage).width - offset * 4) / 4

            val layoutParams: ViewGroup.LayoutParams = requireView().findViewById<LinearLayout>(R.id.llImage).layoutParams
            val p = context?.resources?.getDimensionPixelOffset(R.dimen.dp_24) ?: 0
            layoutParams.height = imageSize + p
            requireView().findViewById<LinearLayout>(R.id.llImage).requestLayout()

            // The first draw happens here, once imageSize is known, so tiles are never built at
            // size 0 by this path.
            updateImage()
        }
        requireView().findViewById<TextView>(R.id.tvMaxLength).text = "/$maxLength"
        requireView().findViewById<EditText>(R.id.etAdVise).filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val params: ViewGroup.MarginLayoutParams = requireView().findViewById<FrameLayout>(R.id.toolbar).layoutParams as ViewGroup.MarginLayoutParams
            // Pushes the toolbar below the status bar.
            params.topMargin = getStatusBarHeight(requireContext())
        }

        initEvent()
        // Sets the initial disabled state, since the text watcher only fires on later edits.
        updateSubmitStatus()
    }

    fun getStatusBarHeight(context: Context): Int {
        // Looks up the platform dimension by name; a missing resource yields id 0, and then the
        // height is 0.
        val resourceId: Int = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            context.resources.getDimensionPixelSize(resourceId)
        } else 0
    }

    private fun initEvent() {

        // Tests raw screen coordinates against each tile's ivDelete bounds. A removal happens only
        // when both press and release land on a delete icon, and the index found at release is the
        // one removed.
        requireView().findViewById<LinearLayout>(R.id.llImage).setOnTouchListener(object : View.OnTouchListener {
            var touchingDelete = false
            var touchedIndex = 0
            fun hitDelete(event: MotionEvent): Boolean {
                val x: Float = event.rawX
                val y: Float = event.rawY
                val size: Int = requireView().findViewById<LinearLayout>(R.id.llImage).childCount
                for (i in 0 until size) {
                    val view: ImageView = requireView().findViewById<LinearLayout>(R.id.llImage).getChildAt(i).findViewById<ImageView>(R.id.ivDelete) ?: continue
                    var location = intArrayOf(0, 0)
                    view.getLocationOnScreen(location)
                    if (x >= location[0] && x <= (location[0] + view.width) &&
                            y >= location[1] && y <= (location[1] + view.height)) {
                        touchedIndex = i
                        touchingDelete = true
                        return true
                    }
                }
                return false
            }

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                    touchingDelete = false
                    touchedIndex = 0
                    if (hitDelete(event)) {
                        return true
                    }
                } else if (event != null && event.action == MotionEvent.ACTION_UP) {
                    if (touchingDelete) {
                        if (hitDelete(event)) {
                            deleteImage(touchedIndex)
                            touchingDelete = false
                            touchedIndex = 0
                        }
                        return true
                    }
                }
                // Returning true after a press on a delete icon keeps the following events of that
                // gesture coming to this listener.
                return touchingDelete
            }

        })

        requireView().findViewById<EditText>(R.id.etAdVise).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The counter shows the raw length, including spaces, while the submit state looks
                // at the trimmed text.
                requireView().findViewById<TextView>(R.id.tvCurTextNum).text = requireView().findViewById<EditText>(R.id.etAdVise).text.length.toString()
                updateSubmitStatus()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        requireView().findViewById<Button>(R.id.btnSubmit).setOnClickListener {
            uploadSubmit()
        }

        requireView().findViewById<FrameLayout>(R.id.flBack).setOnClickListener {
            val view: View? = activity?.currentFocus
            // Hides the keyboard with the focused view's token if there is one, else the window's
            // decor view token, before leaving.
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (view != null) {
                imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            } else {
                imm.hideSoftInputFromWindow(activity?.window?.decorView?.windowToken, 0);
            }
            activity?.onBackPressed()


        }
    }

    private fun updateSubmitStatus() {
        val str = requireView().findViewById<EditText>(R.id.etAdVise).text.toString()
        // Whitespace-only text counts as empty: the button is dimmed to half alpha and stops
        // taking clicks.
        if (TextUtils.isEmpty(str.trim())) {
            val btnSubmit: Button = requireView().findViewById<Button>(R.id.btnSubmit)
            btnSubmit.alpha = 0.5f
            btnSubmit.isClickable = false
        } else {
            val btnSubmit: Button = requireView().findViewById<Button>(R.id.btnSubmit)
            btnSubmit.alpha = 1f
            btnSubmit.isClickable = true
        }
    }

    private fun goSelectImage() {
        // The broadcast goes out before the picker starts and is sent even if launching the picker
        // then fails.
        activity?.sendBroadcast(Intent(FEEDBACK_ACTION_CHOOSE_PICTURE))
        try {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(intent, REQUEST_CODE)
        } catch (e: Exception) {
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only this page's request code, a successful result with a Uri is handled; a cancelled
        // pick changes nothing.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null && data.data != null) {
            val uri: Uri = data.data!!
            val proj = arrayOf<String>(MediaStore.Images.Media.DATA)
            val cursor: Cursor? = requireActivity().contentResolver.query(uri, proj, null, null, null)
            cursor?.use {
                try {
                    it.moveToFirst()
                    // Reads the file path from the DATA column; any failure, including an empty
                    // cursor, is caught and the pick is dropped.
                    val path: String = it.getString(it.getColumnIndex(proj[0]))
                    val uploadModel: UploadModel = UploadModel(path, true, null)
                    // The model is added and drawn before the upload starts, so the thumbnail
                    // shows while the loading dialog is up.
                    uploadArray.add(uploadModel)
                    updateImage()
                    uploadImage(uploadModel)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun getDiskCachePath(context: Context): String {
        // Uses the external cache when storage is mounted or built in, otherwise the app's
        // internal cache.
        return if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()) {
            context.externalCacheDir!!.path
        } else {
            context.cacheDir.path
        }
    }


    /**
     * Does nothing when the path no longer exists. Oversized files are compressed into a random
     * .jpg in the disk cache, and the upload uses that copy.
     */
    private fun uploadImage(model: UploadModel) {
        var file = File(model.path)
        var isCompressed = false
        if (file.exists()) {
            // Example: 5,242,880 bytes is 5.0 MB, above 3, so compression runs; a 2 MB file is
            // uploaded unchanged.
            if (getFileSize(file.length()) > maxPictureSize) {
                var context: Context = requireContext()
                var compressDest: String = getDiskCachePath(context) + '/' + UUID.randomUUID() + ".jpg"
                compressDest = ImageCompressor.compress(file.absolutePath, compressDest)

                // 压缩失败
                if (compressDest.isEmpty() && uploadArray.size > 0) {
                    uploadArray.remove(model)
                    updateImage()
                    return
                }

                file = File(compressDest)

                isCompressed = true

                // 如果压缩完还是大于规定图片大小，不进行图片上传
                if (getFileSize(file.length()) > maxPictureSize) {
                    if (uploadArray.size > 0) {
                        uploadArray.remove(model)
                    }
                    updateImage()
                    ToastUtil.show(context, R.string.picture_too_big)
                    return
                }
            }
            // Shown before the request; UploadResultTask hides it on either outcome.
            showLoading()

            FeedbackNetworkManager.uploadFile(true, null, file.absolutePath,
                    UploadCallback(this, model, isCompressed, file))
        }
    }

    /**
     * A nested class rather than an inner one, so it reaches the page only through the fragment it
     * is given, together with the model and file it reports on.
     */
    class UploadCallback(
            private val fragment: FeedbackFragment,
            private val model: UploadModel,
            private val compressed: Boolean,
            private val file: File) : IFeedbackUploadImg {
        override fun onUpload(success: Boolean, path: String?) {
            // The result can arrive off the main thread, so all view and model changes are moved
            // to the main thread.
            ThreadUtils.runOnMainThread(UploadResultTask(success, path))
        }

        /**
         * Runs on the main thread. Success records netPath and isSuccess, redrawing only a retried
         * picture so its fail overlay goes, while failure redraws so the fail overlay appears. A
         * compressed temp file is deleted after either outcome.
         */
        inner class UploadResultTask(private val isSuccess: Boolean, private val path: String?) : Runnable {
            override fun run() {
                fragment.hideLoading()
                if (isSuccess) {
                    val retried = !model.isSuccess
                    model.netPath = path
                    model.isSuccess = true
                    if (retried) fragment.updateImage()
                } else {
                    ToastUtil.show(fragment.context, R.string.upload_fail)
                    model.isSuccess = false
                    fragment.updateImage()
                }
                if (compressed && file.exists()) {
                    file.delete()
                }
            }
        }

    }


    private fun uploadSubmit() {
        if (!NetworkUtils.isNetworkAvailable(CommonEnv.getContext())) {
            Toast.makeText(context, getString(R.string.feedback_network_error), Toast.LENGTH_SHORT).show()
            return
        }
        val arrayList: MutableList<String> = mutableListOf()
        for (uploadModel in uploadArray) {
            // Pictures still uploading or whose upload failed have no netPath and are left out of
            // the submission without notice.
            if (!TextUtils.isEmpty(uploadModel.netPath) && uploadModel.netPath!!.isNotEmpty()) {
                arrayList.add(uploadModel.netPath!!)
            }
        }
        val content: String = requireView().findViewById<EditText>(R.id.etAdVise).text.toString().trim()
        val contact_info: String = requireView().findViewById<EditText>(R.id.etContactInfo).text.toString().trim()

        // No callback is passed, so the thanks toast and the back navigation follow right away,
        // whatever the outcome.
        FeedbackNetworkManager.commitFeedback(content, contact_info, arrayList)
        ToastUtil.show(context, R.string.thanks_your)
        activity?.onBackPressed()
        Analytics.report(from, "submit")
    }

    private fun showLoading() {
        // Skips dialog calls once the activity is gone or finishing.
        if (activity != null && !activity!!.isFinishing) {
            loadingDialog?.show()
        }
    }


    internal fun hideLoading() {
        if (activity != null && !activity!!.isFinishing) {
            loadingDialog?.dismiss()
        }
    }

    fun getFileSize(size: Long): Double {
        // Converts bytes to megabytes as a Double, e.g. 1,572,864 bytes gives 1.5.
        return executeDivide(size, SIZE_MB)
    }

    private fun executeDivide(size: Long, sizeUnit: Long): Double {
        return size.toDouble() / sizeUnit.toDouble()
    }

    internal fun updateImage() {
        // An upload can end after the page's view is gone; onViewCreated redraws the list.
        if (view == null) return
        // Clears and rebuilds every tile, so each createImage gets a fresh index matching
        // uploadArray.
        requireView().findViewById<LinearLayout>(R.id.llImage).removeAllViews()
        var i = 0
        for (uploadModel in uploadArray) {
            requireView().findViewById<LinearLayout>(R.id.llImage).addView(createImage(uploadModel, i))
            i++
        }
        // The add tile appears only while fewer than four pictures are held.
        if (uploadArray.size < 4) {
            requireView().findViewById<LinearLayout>(R.id.llImage).addView(createAddImage())
        }
        requireView().findViewById<TextView>(R.id.tvPhoneNum).text = uploadArray.size.toString()
    }

    private fun createAddImage(): View {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.feedback_image_create, requireView().findViewById<LinearLayout>(R.id.llImage), false)
        var layoutParams = LinearLayout.LayoutParams(imageSize, imageSize)

        var offset: Int = 0
        // The add tile gets the dp_14 start gap only when picture tiles come before it.
        if (requireView().findViewById<LinearLayout>(R.id.llImage).childCount > 0) {
            offset =  requireContext().resources.getDimensionPixelOffset(R.dimen.dp_14)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.setMarginStart(offset)
        } else {
            layoutParams.setMargins(offset, 0, 0, 0)
        }
        view.layoutParams = layoutParams
        view.setOnClickListener {
            goSelectImage()
        }
        return view
    }

    private fun createImage(uploadModel: UploadModel, i: Int): View {
        val view: View = LayoutInflater.from(requireContext()).inflate(R.layout.feedback_image, requireView().findViewById<LinearLayout>(R.id.llImage), false)
        var layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(imageSize, imageSize)

        var offset =  if (i > 0) {
            requireContext().resources.getDimensionPixelOffset(R.dimen.dp_14)
        } else {
            0
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.setMarginStart(offset)
        } else {
            layoutParams.setMargins(offset, 0, 0, 0)
        }
        view.layoutParams = layoutParams
        view.findViewById<ImageView>(R.id.ivDelete).setOnClickListener {
            // Captures the index at build time; this stays correct because every removal triggers
            // a full rebuild.
            deleteImage(i)
        }
        val imageView: ImageView = view.findViewById<ImageView>(R.id.imageView)
        Glide.with(imageView.context)
                .load(uploadModel.path)
                .apply(RequestOptions().transform(CenterCrop(), RoundedCorners(imageView.resources.getDimensionPixelOffset(R.dimen.dp_4))))
                .into(imageView)
        val flFail = view.findViewById<FrameLayout>(R.id.flFail)
        // Failed tiles show the fail overlay, and a tap on the tile retries the upload. The state
        // is checked again at tap time because a retry may already have succeeded.
        if (uploadModel.isSuccess) {
            flFail.visibility = View.GONE
        } else {
            flFail.visibility = View.VISIBLE
            view.setOnClickListener {
                if (!uploadModel.isSuccess) {
                    uploadImage(uploadModel)
                }
            }
        }
        return view
    }


    private fun deleteImage(i: Int) {
        // Ignores an index past the end, e.g. a stale touch after the list shrank.
        if (i >= uploadArray.size) return
        uploadArray.removeAt(i)
        updateImage()
    }

}
