/*
 * Extends the shared adapter factory parameters with a native ad listener.
 */
package io.cloudx.sdk.adapter

interface CloudXNativeAdapterParams : CloudXAdapterFactoryParams {
    val listener: CloudXNativeAdAdapterListener
}
