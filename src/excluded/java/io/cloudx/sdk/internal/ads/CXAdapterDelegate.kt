/*
 * Combines the last-error, destroyable and ad contracts with a suspending load that returns a
 * Boolean.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXDestroyable

interface CXAdapterDelegate : LastErrorEvent, CloudXDestroyable, CloudXAd {

    suspend fun load(): Boolean
}
