/*
 * Binds an optional text asset to the UI elements' text view, showing it and configuring clicks
 * when the value is a String.
 */
package com.yandex.mobile.ads.impl

import android.view.View
import android.widget.TextView

class TextViewBinder(
    private val textProvider: Asset<*>?,
    private val clickConfigurator: ClickConfigurator,
) : ViewBinder {

    override fun bind(uiElements: UiElements) {
        val textView: TextView? = uiElements.textView
        val value = textProvider?.value

        textView?.let {
            if (value is String) {
                it.text = value
                it.visibility = View.VISIBLE
                clickConfigurator.configure(textView, textProvider)
            } else {
                it.visibility = View.GONE
            }
        }
    }
}
