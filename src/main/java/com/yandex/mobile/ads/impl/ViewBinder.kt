/*
 * One method that binds the views held in a UiElements instance.
 */
package com.yandex.mobile.ads.impl

interface ViewBinder {
    fun bind(uiElements: UiElements)
}
