/*
 * Wraps a CloudXAdView as a two-argument function so that each key/value pair goes to its
 * setExtraParameter.
 */
package com.melberex

import io.cloudx.sdk.CloudXAdView

/**
 * Extra parameter setter for AdView
 */
internal class AdViewExtraParameterSetter(
    private val adView: CloudXAdView
) : (String, Any?) -> Unit {

    override fun invoke(key: String, value: Any?) {
        adView.setExtraParameter(key, value)
    }
}
