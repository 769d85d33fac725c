package com.melberex

import io.cloudx.sdk.CloudX

/**
 * Runnable for setting hashed user ID
 */
internal class SetHashedUserIdRunnable(private val hashedUserId: String) : Runnable {

    override fun run() {
        // The ID is forwarded as given; no hashing happens in this class.
        CloudX.setHashedUserId(hashedUserId)
    }
}
