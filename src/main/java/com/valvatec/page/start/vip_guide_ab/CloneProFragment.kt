/*
 * Drives a subscription offer screen. It shows a feature list and a horizontal row of purchase
 * options, starts a purchase for the option the view model reports as current, and closes itself
 * after a purchase, a redeemed code or a restored purchase succeeds. onViewCreated builds the
 * option list and registers its binder with the view model under CloneProVM.EVENT_SKU_DATA before
 * it calls vm().initData(). The continue button's pulse is kept in scaleAnimator so that pause and
 * resume can stop and restart it. The overflow popup is kept in popupWindow so that onStop can
 * close it.
 */
package com.valvatec.page.start.vip_guide_ab

import android.animation.ValueAnimator
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lib.browser.page.BrowserFragmentArgs
import com.valvatec.R
import com.valvatec.base.widget.decoration.SpacesItemDecoration
import com.valvatec.common.setOnClick
import com.valvatec.common.startScaleAnimation
import com.valvatec.page.subscribe.RedeemVipDialog
import com.valvatec.page.subscribe.RedeemVipSuccessDialog
import com.valvatec.page.subscribe.SubscribeSuccessDialog
import core.AppSettings
import core.Analytics
import lib.ui.recycler.binding.RecyclerBinder
import core.DeviceUtil
import base.event.bus.EventBus
import core.PurchaseRequest
import core.SkuItem
import core.SubscribeCache
import core.Subscription
import common.ToastUtil
import kotlinx.android.synthetic.main.fragment_guide_clone_pro.*

class CloneProFragment : BaseProFragment<CloneProVM>() {

    // The entry source, read once from the arguments and empty when none was given. It is passed
    // to analytics and to the purchase request, and it decides which top-bar button appears.
    val from by lazy { arguments?.getString("from")  ?: "" }

    // Replaced on every resume and cancelled on pause.
    private var scaleAnimator: ValueAnimator? = null

    // Non-null only while the overflow popup is showing, because its dismiss listener sets it back
    // to null.
    private var popupWindow: PopupWindow? = null

    override fun pageName() = "cloneProFragment"

    override fun getNavigateId() = R.id.cloneProFragment

    override fun layoutId() = R.layout.fragment_guide_clone_pro



    // Sends one impression event with the three plan ids joined by '&'. The middle id comes from
    // the view model. The next argument carries the same three ids, in the same order, each passed
    // through Subscription.encode.
    private fun logHomeImp() {
        val sk1 = "hidex_lifetime_c_notrail_79.99"
        val sk2 = vm().yearSku
        val sk3 = "hidex_month_b_freetrail_6.99"
        Analytics.track(
            "imp",
            "$sk1&$sk2&$sk3",
            "${Subscription.encode(sk1)}&${Subscription.encode(sk2)}&${Subscription.encode(sk3)}",
            "purchase_page",
            from,
            "more_price_style"
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tv_price.isVisible = false

        // Only the home sub page source swaps the close button for the overflow button. Any other
        // source, including an empty one, shows close and hides the overflow button.
        val isHomeSubPage = (from == "homepage_sub_page")


        btn_close.isVisible = !isHomeSubPage
        btn_close.setOnClick {
            onBackPressed()
        }

        // 协议合集
        terms_tv.setOnClickListener {
            navigatePolicy("http://www.app-legal.example/terms-of-services.html")
        }
        agreement_tv.setOnClickListener {
            navigatePolicy("http://www.app-legal.example/privacy.html")
        }

        // OR-ing in the underline flag keeps the paint flags already set on each link.
        terms_tv.paintFlags = terms_tv.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        agreement_tv.paintFlags = agreement_tv.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // 购买
        layout_continue.setOnClick {
            // A tap does nothing while the view model has no current option. The page closes only
            // if the purchase callback reports true.
            vm().currentSku()?.let { skuItem ->
                PurchaseRequest().requestPurchase(this, skuItem, from, "more_price_style") {
                    if (it) {
                        onBackPressed()
                    }
                }
            }
        }


        // 订阅完成
        EventBus.liveEvent("event_on_subscribe_suc_done").observe(viewLifecycleOwner, {
            // Any subscribe-done event on the bus closes the page. The observer is tied to the
            // view lifecycle, so it stops when the view is destroyed.
            onBackPressed()
        })

        // more
        btn_more.isVisible = isHomeSubPage
        btn_more.setOnClick {
            // popupWindow
            val view = View.inflate(requireContext(), R.layout.layout_menu_vip_white, null)
            // Focusable lets the popup take input while it is open, and touches outside it do not
            // dismiss it.
            val popWindow = PopupWindow(view, WRAP_CONTENT, WRAP_CONTENT).apply {
                isOutsideTouchable = false
                isFocusable = true
            }

            view.run {
                // redeem code
                findViewById<TextView>(R.id.item_redeem_code).setOnClick {
                    popWindow.dismiss()
                    // A successful redeem opens a second dialog, and the page closes only when
                    // that dialog finishes.
                    RedeemVipDialog().show(childFragmentManager) {
                        RedeemVipSuccessDialog().show(childFragmentManager) { onBackPressed() }
                    }
                }

                // restore
                findViewById<TextView>(R.id.item_restore).setOnClick {
                    popWindow.dismiss()
                    // A true result shows the success dialog without its introduction and closes
                    // the page afterwards. A false result shows only a toast.
                    Subscription.restorePurchases {
                        if (it) {
                            SubscribeSuccessDialog().showIntroduce(false).show(childFragmentManager) {
                                onBackPressed()
                            }
                        } else {
                            ToastUtil.show(requireContext(), getString(R.string.restore_suc_toast))
                        }
                    }
                }

                // terms of use
                findViewById<TextView>(R.id.item_terms_of_use).setOnClick {
                    navigatePolicy("http://www.app-legal.example/terms-of-services.html")
                }

                // privacy policy
                findViewById<TextView>(R.id.item_privacy_policy).setOnClick {
                    navigatePolicy("http://www.app-legal.example/privacy.html")
                }
            }

            // Held so that onStop can dismiss a popup that is still open.
            popupWindow = popWindow
            popWindow.setOnDismissListener {
                popupWindow = null
            }
            popWindow.showAsDropDown(btn_more)
        }

        logHomeImp()

        // feature
        setupFeature(rv_feature)
        // sku
        setupSku(rv_sku)

        // Called after both lists are set up, so the option binder is already registered with the
        // view model when data is loaded.
        vm().initData()

        // startAnimate
        scaleAnimator = layout_continue.startScaleAnimation()
    }

    private fun navigatePolicy(url: String) {
        // Sets the AppSettings flag, then opens the browser destination with the given address and
        // fixed extra arguments.
        AppSettings.setFlag(true)
        findNavController().navigate(
            R.id.action_to_browser,
            BrowserFragmentArgs(url, "vip", 54).toBundle()
        )
    }

    private fun setupSku(recyclerView: RecyclerView) {
        val isRtl = DeviceUtil.isRtl(requireContext())
        // Horizontal scrolling is disabled, so the row never scrolls and every option must fit on
        // screen. Passing isRtl as reverseLayout puts the first option on the right for
        // right-to-left locales.
        val layoutManager =
            object : LinearLayoutManager(requireContext(), HORIZONTAL, isRtl) {
                override fun canScrollHorizontally() = false
            }

        recyclerView.isNestedScrollingEnabled = false
        // The gap between options uses a different dimension depending on layout direction.
        val spaceId = if (isRtl) R.dimen.qb_px_17 else R.dimen.qb_px_13
        RecyclerBinder.Builder()
            .setRecyclerView(recyclerView)
            .setLayoutManager(layoutManager)
            .addItemDecoration(
                SpacesItemDecoration(resources.getDimensionPixelSize(spaceId), 0)
            )
            .bindItems(
                R.layout.item_guide_subscribe_sku,
                null,
                object : RecyclerBinder.ItemBinder<SkuItem> {
                    override fun bind(
                        view: RecyclerView,
                        dataBinder: RecyclerBinder.DataBinder,
                        item: SkuItem,
                        index: Int
                    ) {
                        // Each cell shows the option's name and price. The selected flag drives
                        // both the cell's selected state and the visibility of its check mark.
                        dataBinder.set(R.id.tv_sku_name, item.name)
                        dataBinder.set(R.id.tv_sku_price, item.price)
                        dataBinder.set(R.id.tv_discount, item.discount != 0)
                        dataBinder.set(R.id.tv_discount, R.string.bast_offer)
                        dataBinder.getView<View>(R.id.layout_sku).isSelected = item.selected
                        dataBinder.getView<View>(R.id.tv_sku_select_mark).isVisible = item.selected
                    }
                }
            )
            .setItemClickListener(
                object :
                    RecyclerBinder.ItemClickListener<SkuItem> {
                    override fun onItemClick(
                        view: View,
                        item: SkuItem,
                        position: Int,
                    ) {
                        // This handler changes no view itself. The tapped option is only passed to
                        // the view model's refreshSku.
                        vm().refreshSku(item)
                    }
                }
            )
            .build().also { vm().bind(CloneProVM.EVENT_SKU_DATA, it) }
    }


    override fun onDestroy() {
        super.onDestroy()

        // Clears the shared SubscribeCache when the fragment itself is destroyed, not merely when
        // its view is.
        SubscribeCache.clear()
    }

    override fun onPause() {
        super.onPause()

        // Stops the pulse while the page is not in the foreground.
        cancelAnimate()
    }

    override fun onResume() {
        super.onResume()

        // The pulse started with the view is replaced, not left running.
        scaleAnimator?.cancel()
        scaleAnimator = layout_continue.startScaleAnimation()
    }

    override fun onStop() {
        super.onStop()

        // Dismissing the popup fires its listener, which clears popupWindow.
        popupWindow?.dismiss()
    }

    private fun cancelAnimate() {
        scaleAnimator?.cancel()
        // Cancelling a ValueAnimator leaves the button at whatever scale the pulse had reached, so
        // it is animated back to full size.
        layout_continue.animate().scaleX(1f).scaleY(1f).start()
    }

}
