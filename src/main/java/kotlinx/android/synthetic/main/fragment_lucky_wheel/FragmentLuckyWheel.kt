/*
 * Extension properties give a Fragment showing fragment_lucky_wheel its wheel, credits, VIP card,
 * video reward, check-in and invite views by id. Each read goes through find, which looks in the
 * fragment's current view and casts the result to the stated class.
 */
package kotlinx.android.synthetic.main.fragment_lucky_wheel

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.valvatec.R

// The views of layout fragment_lucky_wheel, as Kotlin Android Extensions generated them for a
// Fragment: looked up in its view, null once the view is gone (platform types).

private fun <T : View> Fragment.find(type: Class<T>, id: Int) = type.cast(view?.findViewById<View>(id))

/**
 * Class.cast passes null through but throws ClassCastException when the found view is of another
 * class. For example, iv_back would throw if that id belonged to a TextView.
 */
val Fragment.iv_back get() = find(ImageView::class.java, R.id.iv_back)
val Fragment.layout_credits get() = find(LinearLayout::class.java, R.id.layout_credits)
val Fragment.credits_value get() = find(TextView::class.java, R.id.credits_value)
val Fragment.img_wheel get() = find(ImageView::class.java, R.id.img_wheel)
val Fragment.btn_go get() = find(TextView::class.java, R.id.btn_go)
val Fragment.card_vip get() = find(CardView::class.java, R.id.card_vip)
val Fragment.tv_credits_cost get() = find(TextView::class.java, R.id.tv_credits_cost)
/**
 * Each getter returns null while the fragment has no view, for example after onDestroyView,
 * instead of throwing as requireView would.
 */
val Fragment.layout_watch_video get() = find(LinearLayout::class.java, R.id.layout_watch_video)
val Fragment.tv_watch_video_reward get() = find(TextView::class.java, R.id.tv_watch_video_reward)
val Fragment.video_loading get() = find(ImageView::class.java, R.id.video_loading)
val Fragment.layout_check_in get() = find(LinearLayout::class.java, R.id.layout_check_in)
val Fragment.btn_check_in get() = find(TextView::class.java, R.id.btn_check_in)
val Fragment.layout_invite get() = find(LinearLayout::class.java, R.id.layout_invite)
val Fragment.tv_success_invited get() = find(TextView::class.java, R.id.tv_success_invited)
val Fragment.btn_invite_friend get() = find(TextView::class.java, R.id.btn_invite_friend)
