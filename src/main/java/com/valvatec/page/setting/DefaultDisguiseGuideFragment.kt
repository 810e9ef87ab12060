package com.valvatec.page.setting

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

/** The disguise guide's destination; its screen is not in this part of the program. */
class DefaultDisguiseGuideFragment : Fragment() {
    companion object {
        /** The arguments that open the guide, with the step it starts from. */
        fun newInstance(from: Int) = bundleOf("from" to from)
    }
}
