/*
 * Holds one value of any type, which may be null.
 */
package com.yandex.mobile.ads.impl

class Asset<T>(val value: T?)
