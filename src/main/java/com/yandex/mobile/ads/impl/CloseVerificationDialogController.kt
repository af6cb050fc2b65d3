package com.yandex.mobile.ads.impl

import android.app.AlertDialog
import android.content.Context
import com.alrero.creamaster.R

/** Tells the user, in a dialog, that the content can be closed once it is verified. */
class CloseVerificationDialogController : CloseVerificationController {

    private var dialog: AlertDialog? = null

    override fun showDialog(context: Context) {
        if (dialog?.isShowing == true) return
        dialog = AlertDialog.Builder(context)
            .setMessage(R.string.close_verification_message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    override fun onVerified() {
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }
}
