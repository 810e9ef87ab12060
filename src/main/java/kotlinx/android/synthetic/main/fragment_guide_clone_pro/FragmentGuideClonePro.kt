/*
 * Extension properties let a Fragment showing fragment_guide_clone_pro reach its price text, close
 * and more buttons, terms and agreement texts, continue area and two lists by id.
 */
package kotlinx.android.synthetic.main.fragment_guide_clone_pro

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.valvatec.R

// The views of fragment_guide_clone_pro, as the synthetic-views compiler plugin gave them to a Fragment.
val Fragment.tv_price: TextView get() = requireView().findViewById(R.id.tv_price)
/**
 * requireView() throws IllegalStateException when the fragment has no view, so these getters work
 * only between view creation and destruction.
 */
val Fragment.btn_close: ImageView get() = requireView().findViewById(R.id.btn_close)
val Fragment.terms_tv: TextView get() = requireView().findViewById(R.id.terms_tv)
val Fragment.agreement_tv: TextView get() = requireView().findViewById(R.id.agreement_tv)
val Fragment.layout_continue: View get() = requireView().findViewById(R.id.layout_continue)
val Fragment.btn_more: ImageView get() = requireView().findViewById(R.id.btn_more)
val Fragment.rv_feature: RecyclerView get() = requireView().findViewById(R.id.rv_feature)
val Fragment.rv_sku: RecyclerView get() = requireView().findViewById(R.id.rv_sku)
