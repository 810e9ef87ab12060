package com.valvatec.page.vip

/** The VIP offer's page: the purchase style that the subscribe dialog opens with. */
object VipVM {
    fun defaultSource() = "default"
}
