/*
 * Holds one TextView, which may be null, passed to view binders.
 */
package com.yandex.mobile.ads.impl

import android.widget.TextView

class UiElements(val textView: TextView?)
