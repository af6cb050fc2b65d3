/*
 * Sets up a TextView's click handling from an asset of any type.
 */
package com.yandex.mobile.ads.impl

import android.widget.TextView

interface ClickConfigurator {
    fun configure(textView: TextView, asset: Asset<*>)
}
