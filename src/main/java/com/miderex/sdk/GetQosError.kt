/*
 * A singleton function object that returns a constant message when invoked.
 */
package com.miderex.sdk

object GetQosError : () -> String by { "get qos error" }
