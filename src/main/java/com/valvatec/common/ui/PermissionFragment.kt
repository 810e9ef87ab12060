package com.valvatec.common.ui

/** A screen that asks for permissions on its own (the VPN settings). */
abstract class PermissionFragment<VM : BaseVM> : BaseFragment<VM>()
