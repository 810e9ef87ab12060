package com.valvatec.common.ui

import android.content.Context
import com.lib.mvvm.vm.AndroidViewModel

/** The app's view model base: context, events and bound values (see AndroidViewModel). */
open class BaseVM(context: Context) : AndroidViewModel(context)
