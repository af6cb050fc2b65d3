/*
 * Callback interface with one no-argument method, onClose, for implementers to handle.
 */
package com.yandex.mobile.ads.impl

interface ContentCloseListener {
    fun onClose()
}
