/*
 * Forwards each key/value pair to the app open ad for one ad unit, which is fetched through the
 * module on every call rather than held here.
 */
package com.melberex

/**
 * Extra parameter setter for AppOpen
 */
internal class AppOpenExtraParameterSetter(
    private val impl: CloudXModuleImpl,
    private val adUnitId: String
) : (String, Any?) -> Unit {

    override fun invoke(key: String, value: Any?) {
        val ad = impl.retrieveAppOpen(adUnitId)
        ad.setExtraParameter(key, value)
    }
}
