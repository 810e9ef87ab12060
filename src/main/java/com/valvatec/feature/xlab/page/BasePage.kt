/*
 * Base fragment for pages that ties together back handling, guarded navigation, inflation and
 * analytics. Once attached, every back press goes to onBackPressed, which hides the soft keyboard
 * and pops the navigation back stack, finishing the activity when nothing is left to pop.
 * onCreateView wraps the inflated layoutId() in an AnimatorLayout unless the root already is one.
 * Each resume reports a page_view event carrying pageName().
 */
package com.valvatec.feature.xlab.page

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.activity.OnBackPressedCallback
import androidx.annotation.IdRes
import androidx.navigation.fragment.findNavController
import app.lib.core.common.service.ServiceLocator
import core.Analytics
import com.lib.mvvm.vm.AndroidViewModel
import com.lib.mvvm.vm.VMFragment
import com.valvatec.feature.common.widget.AnimatorLayout

abstract class BasePage<T : AndroidViewModel> : VMFragment<T>() {

    open fun onBackPressed() {
        val imm: InputMethodManager? =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (imm != null) {
            // The keyboard is hidden only when some view in the activity holds focus, since its
            // window token is what hideSoftInputFromWindow needs.
            val windowToken = requireActivity().currentFocus?.windowToken
            if (windowToken != null) {
                imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
        // popBackStack returns false when there is no entry to pop, so back on the last page
        // closes the whole activity.
        if (!findNavController().popBackStack()) {
            requireActivity().finish()
        }
    }

    /**
     * A value of 0 turns off the current-destination check in navigate.
     */
    @get:IdRes
    abstract val navigateId: Int

    abstract fun layoutId(): Int
    abstract fun pageName(): String

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered with this fragment as lifecycle owner, so the dispatcher calls it only while
        // the fragment is at least started and drops it once the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    onBackPressed()
                }
            },
        )
    }

    // Navigates only when no navigate id is set or this page is the current destination.
    open fun navigate(@IdRes resId: Int, args: Bundle? = null) {
        val nav = findNavController()
        val lastId = nav.currentDestination?.id
        if (navigateId != 0 && lastId != navigateId) return
        nav.navigate(resId, args)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        var view = inflater.inflate(layoutId(), container, false)
        if (view !is AnimatorLayout) {
            val parent = AnimatorLayout(requireContext())
            parent.addView(view)
            view = parent
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        ServiceLocator.get(Analytics::class.java).track("page_view", mapOf("page" to pageName()))
    }
}
