package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode

/**
 * Data-class equality also compares cause and wireErrorCode.
 */
internal data class CXError(
    override val code: CloudXErrorCode,
    override val message: String,
    override val cause: Throwable?,
    /**
     * Original wire error code behind this error, or null when there is none.
     */
    val wireErrorCode: Int? = null,
) : CloudXError {
    /**
     * Rebuilt on each read as "<name> (<code>): <message>".
     */
    override val formattedMessage: String
        get() = "${code.name} (${code.code}): $message"
}
