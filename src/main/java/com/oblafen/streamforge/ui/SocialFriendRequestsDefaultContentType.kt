/*
 * Gives every friend-request item the same null content type, ignoring its argument.
 */
package com.oblafen.streamforge.ui

object SocialFriendRequestsDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
