/*
 * Wraps a content close listener so that closing first requires verification: until
 * confirmVerification runs, each close shows the controller's dialog instead.
 */
package com.yandex.mobile.ads.impl

import android.content.Context

class CloseVerificationListener(
    private val context: Context,
    closeVerificationDialogController: CloseVerificationDialogController,
    private val contentCloseListener: ContentCloseListener
) : ContentCloseListener {

    private val closeVerificationDialogController: CloseVerificationController =
        closeVerificationDialogController

    // Once set, close requests go straight to the content close listener.
    private var verified = false

    override fun onClose() {
        if (verified) {
            contentCloseListener.onClose()
        } else {
            closeVerificationDialogController.showDialog(context)
        }
    }

    fun confirmVerification() {
        verified = true

        // The flag is set before the controller is notified, so any close triggered from
        // onVerified already passes through.
        closeVerificationDialogController.onVerified()
    }
}
