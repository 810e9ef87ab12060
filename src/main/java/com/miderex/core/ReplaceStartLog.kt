/*
 * Lambda producing the fixed log message that marks the start of a replace.
 */
package com.miderex.core

private val replaceStartLog = {
    "replace other start"
}
