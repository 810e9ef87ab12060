package com.valvatec.common.dialog

import androidx.appcompat.app.AppCompatDialogFragment

/** The app's dialog base. */
open class BaseDialog : AppCompatDialogFragment()
