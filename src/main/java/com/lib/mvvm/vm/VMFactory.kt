package com.lib.mvvm.vm

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Builds each view model through its (Context) constructor. */
class VMFactory(private val context: Context) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        modelClass.getConstructor(Context::class.java).newInstance(context.applicationContext)
}
