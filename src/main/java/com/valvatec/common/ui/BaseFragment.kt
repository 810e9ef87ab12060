/*
 * Base for the app's screens. It inflates the subclass's layout, takes back presses through a
 * callback bound to its lifecycle, and ignores navigation once the current destination is no
 * longer its own. It also drives one toolbar ActionMode, whose running instance is held in
 * actionMode. Subclasses override the ActionMode callbacks to fill and react to the edit bar.
 */
package com.valvatec.common.ui

import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.MenuRes
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import com.lib.mvvm.vm.VMFragment

/**
 * The app's screen base: inflates layoutId(), handles back (pop, or finish on the last page),
 * navigates only from its own destination, and runs an edit bar (ActionMode) for list screens.
 */
abstract class BaseFragment<VM : BaseVM> : VMFragment<VM>(), ActionMode.Callback {

    /**
     * Enabled from the start. It is registered in onCreate with this fragment as owner, so it only
     * receives back presses while the fragment is started.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = onBackPressed()
    }
    private var actionMode: ActionMode? = null

    abstract fun layoutId(): Int
    abstract fun pageName(): String

    /** The destination this screen stands for; 0 lets it navigate from anywhere. */
    @IdRes
    open fun getNavigateId(): Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(this, backCallback)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(layoutId(), container, false)

    /** Leaves back to a parent that handles it (pages inside a pager). */
    fun disableOnBackPressed() {
        backCallback.isEnabled = false
    }

    open fun onBackPressed() {
        // popBackStack returns false when nothing is left to pop, so the last page finishes its
        // activity.
        if (!findNavController().popBackStack()) requireActivity().finish()
    }

    open fun navigate(@IdRes resId: Int, args: Bundle? = null) {
        val nav = findNavController()
        // Drops the call when another navigation has already left this screen's destination, for
        // example on a second quick tap. With an id of 0 the check is skipped.
        if (getNavigateId() != 0 && nav.currentDestination?.id != getNavigateId()) return
        nav.navigate(resId, args)
    }

    fun setMenu(toolbar: Toolbar, @MenuRes menu: Int, onClick: (MenuItem) -> Boolean) {
        // Clearing first keeps repeated calls from stacking the items of several menus.
        toolbar.menu.clear()
        toolbar.inflateMenu(menu)
        toolbar.setOnMenuItemClickListener { onClick(it) }
    }

    fun enableEditBar(toolbar: Toolbar, enable: Boolean) {
        // A mode is only started when none is running. Disabling finishes it, and
        // onDestroyActionMode then clears the field so the next enable starts a fresh one.
        if (enable && actionMode == null) actionMode = toolbar.startActionMode(this)
        else if (!enable) actionMode?.finish()
    }

    fun setActionModeTitle(title: String) {
        actionMode?.title = title
    }

    fun setActionModeIcon(itemId: Int, @DrawableRes icon: Int) {
        actionMode?.menu?.findItem(itemId)?.setIcon(icon)
    }

    /**
     * Returning true lets the mode start; its menu stays empty unless a subclass fills it.
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu) = true
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = true
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = true
    override fun onDestroyActionMode(mode: ActionMode) {
        actionMode = null
    }
}
