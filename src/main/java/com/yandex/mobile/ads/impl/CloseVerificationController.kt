/*
 * Two calls: show a dialog in a given context, then report verification.
 */
package com.yandex.mobile.ads.impl

import android.content.Context

interface CloseVerificationController {
    fun showDialog(context: Context)
    fun onVerified()
}
