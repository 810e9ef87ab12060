package com.valvatec.page.subscribe

/** Shown when a VIP code has been redeemed: the user is VIP from now on. */
class RedeemVipSuccessDialog : SubscribeSuccessDialog()
