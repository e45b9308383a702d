/*
 * Runs debug-only blocks; with debugIsEnabled false, ex never invokes them.
 */
package com.lanlenor.drugchecklib.debug

class Debug {
    companion object {
        val debugIsEnabled: Boolean = false

        fun ex(block: () -> Unit) {
            if (debugIsEnabled) { block() }
        }
    }
}
