package com.valvatec.common.ui

import android.content.Context

/** A plain view model for screens that run their work on viewModelScope. */
open class TaskVM(context: Context) : BaseVM(context)
