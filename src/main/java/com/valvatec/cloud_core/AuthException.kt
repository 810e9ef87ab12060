package com.valvatec.cloud_core

/** A cloud sign-in that did not succeed. */
class AuthException(message: String) : Exception(message)
