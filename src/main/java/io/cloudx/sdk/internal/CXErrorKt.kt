@file:JvmName("CXErrorKt")

package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXError

/**
 * The original wire error code of a [CXError], or `null` for any other
 * [CloudXError].
 */
val CloudXError.wireErrorCode: Int?
    get() = (this as? CXError)?.wireErrorCode
